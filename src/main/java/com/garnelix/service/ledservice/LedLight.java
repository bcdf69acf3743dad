/*
 * Holds one requested light: its id, pattern, priority, the ids it ceases, and a creation time
 * stamped from TimeUtils at construction. compareTo orders lights for the delegate's priority
 * queue, and the creation time also drives expiry and remaining-timeout math there.
 */
package com.garnelix.service.ledservice;

import com.android.internal.annotations.VisibleForTesting;
import com.garnelix.service.models.led.LedLightId;

import java.util.ArrayList;
import java.util.List;

public class LedLight implements Comparable<LedLight> {

    private final LedLightId lightId;
    private final int priority;
    private final LedPattern pattern;
    private final List<LedLightId> ceaseLights = new ArrayList<>();
    /**
     * Changed after construction only by resetCreationTime.
     */
    private long creationTime;

    LedLight(LedLightId lightId, LedPattern pattern, int priority) {
        this.creationTime = TimeUtils.currentTime();
        this.lightId = lightId;
        this.pattern = pattern;
        this.priority = priority;
    }

    LedLight(LedLightId lightId, LedPattern pattern, int priority, List<LedLightId> ceaseLights) {
        this(lightId, pattern, priority);
        this.ceaseLights.addAll(ceaseLights);
    }

    @Override
    public int compareTo(LedLight o) {
        if (priority != o.priority)
            return o.priority - this.priority;
        // Higher priority sorts first (this 5 vs other 3 gives 3 - 5 = -2); at equal priority the
        // newer light sorts first, and the result is never 0, not even against itself.
        return o.creationTime - this.creationTime <= 0 ? -1 : 1;
    }

    public LedPattern getPattern() {
        return pattern;
    }

    public LedLightId getLightId() {
        return lightId;
    }

    /**
     * Returns the internal list itself, filled once from the constructor's list.
     */
    public List<LedLightId> getCeaseLights() {
        return ceaseLights;
    }

    public int getPriority() {
        return priority;
    }

    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public String toString() {
        return "LedLight{" +
                "lightId=" + lightId +
                ", priority=" + priority +
                ", creationTime=" + creationTime +
                '}';
    }

    //for testing, set a mock creation time
    @VisibleForTesting
    void resetCreationTime(long mockTime) {
        creationTime = mockTime;
    }
}
