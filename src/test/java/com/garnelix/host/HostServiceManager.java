package com.garnelix.host;

import android.app.Application;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host part (Robolectric): android.os.ServiceManager keeps the binders added by name, as the
 * device's servicemanager does; Robolectric's own shadow drops them. It hands each out as another
 * process gets it (HostBinderProxy: calls arrive on a binder thread). Names nobody added fall back
 * to Robolectric's system services. One registry per Application, so each test starts with an
 * empty one (Robolectric resets no state of a shadow it does not ship).
 */
@Implements(className = "android.os.ServiceManager", isInAndroidSdk = false)
public class HostServiceManager extends ShadowServiceManager {
    private static final Map<Application, Map<String, IBinder>> sRegistries =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static Map<String, IBinder> binders() {
        return sRegistries.computeIfAbsent(RuntimeEnvironment.getApplication(), app -> new ConcurrentHashMap<>());
    }

    @Implementation
    protected static void addService(String name, IBinder service) {
        binders().put(name, new HostBinderProxy(service));
    }

    @Implementation
    protected static void addService(String name, IBinder service, boolean allowIsolated) {
        binders().put(name, new HostBinderProxy(service));
    }

    @Implementation
    protected static void addService(String name, IBinder service, boolean allowIsolated, int dumpPriority) {
        binders().put(name, new HostBinderProxy(service));
    }

    @Implementation
    protected static IBinder getService(String name) {
        final IBinder binder = binders().get(name);
        return binder != null ? binder : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        final IBinder binder = binders().get(name);
        return binder != null ? binder : ShadowServiceManager.checkService(name);
    }

    /** The names this program and the other programs' stand-ins added, sorted. */
    public static TreeSet<String> addedNames() {
        return new TreeSet<>(binders().keySet());
    }
}
