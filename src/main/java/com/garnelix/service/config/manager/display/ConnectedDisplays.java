/*
 * Collects DeviceDisplay entries in a set and compares two collections by set contents, so
 * insertion order never affects equality and entries that are equal under DeviceDisplay.equals
 * collapse into one.
 */
package com.garnelix.service.config.manager.display;

import androidx.annotation.NonNull;

import com.garnelix.syncdatamodel.model.device.DeviceDisplay;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ConnectedDisplays {

    @NonNull
    private final Set<DeviceDisplay> displays = new HashSet<>();

    public ConnectedDisplays() {

    }

    public void addDisplay(@NonNull DeviceDisplay display) {
        displays.add(display);
    }

    @NonNull
    public Set<DeviceDisplay> getDisplays() {
        // Returns the live set rather than a copy, so a caller that changes it also changes this
        // object's equality and hash.
        return displays;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConnectedDisplays that = (ConnectedDisplays) o;
        return displays.equals(that.displays);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displays);
    }

    @Override
    public String toString() {
        return "ConnectedDisplays{" +
                "displays=" + displays +
                '}';
    }
}
