package com.garnelix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.os.Looper;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Host part (Robolectric): runs the program as Android would once Robolectric has created the
 * manifest's Application. The main looper runs with its clock following real time (so the
 * program's timeouts and polls fire as on a device), and the services the host created are dumped
 * as "dumpsys activity service" would.
 */
public final class Host {
    private Host() {
    }

    /**
     * Starts nothing itself: puts the other programs' services and the LED drivers' folders
     * (sys/class/leds/<colour>, under the working directory) in place, then runs the main looper
     * until the program reports its start (all services ready, or the kill after a failed start)
     * or the time is up. True when all services are ready.
     */
    public static boolean boot(Duration timeout) {
        Stream.of("red", "green", "blue", "white").forEach(colour -> new File("sys/class/leds", colour).mkdirs());
        OtherPrograms.register(RuntimeEnvironment.getApplication());
        runUntil(() -> logged("==== ALL SERVICES ARE READY") || logged("Killing all services!!!"), timeout);
        return logged("==== ALL SERVICES ARE READY");
    }

    /** Runs the main looper, its clock following real time, until done or the time is up. */
    public static boolean runUntil(BooleanSupplier done, Duration timeout) {
        final long end = System.nanoTime() + timeout.toNanos();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    public static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg != null && item.msg.contains(text));
    }

    /** Warnings and errors the program logged, one a line. */
    public static String problems() {
        final StringBuilder out = new StringBuilder();
        ShadowLog.getLogs().stream().filter(item -> item.type >= Log.WARN).forEach(item -> out.append(item.tag)
                .append(": ").append(item.msg).append(item.throwable != null ? " (" + item.throwable + ")" : "").append('\n'));
        return out.toString();
    }

    /** Every service the host created, started or bound, by component. */
    public static Map<ComponentName, Service> services() {
        final Map<ComponentName, Service> services = new TreeMap<>(HostContextImpl.startedServices());
        final Object bound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        final Map<ComponentName, ?> records = ReflectionHelpers.getField(bound, "records");
        records.forEach((component, record) -> services.put(component, ReflectionHelpers.getField(record, "service")));
        return services;
    }

    /** One service's own dump. */
    public static String dump(Service service) {
        final StringWriter out = new StringWriter();
        try (PrintWriter writer = new PrintWriter(out)) {
            final Method dump = Service.class.getDeclaredMethod("dump", FileDescriptor.class, PrintWriter.class, String[].class);
            dump.setAccessible(true);
            dump.invoke(service, FileDescriptor.out, writer, new String[0]);
        } catch (ReflectiveOperationException e) {
            out.append("dump failed: ").append(String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
        return out.toString().trim();
    }

    /** What came up: each service's own dump, and the names in ServiceManager. */
    public static String dump() {
        final StringBuilder out = new StringBuilder();
        services().forEach((component, service) -> out.append(component.flattenToShortString()).append(": ")
                .append(service == null ? "(not created)" : dump(service)).append('\n'));
        out.append("ServiceManager:");
        HostServiceManager.addedNames().forEach(name -> out.append("\n  ").append(name));
        return out.toString();
    }
}
