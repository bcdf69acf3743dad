package com.garnelix.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Host part (Robolectric): startService / startServiceAsUser create the named service of this
 * package, as declared in the manifest, and deliver onCreate (first start) and onStartCommand on
 * the main thread, as Android does; Robolectric only records the intent. Bound services are
 * created by Robolectric itself (robolectric.bindRealServices, set here before any bind).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {
    /** One registry per Application, as in HostServiceManager. */
    private static final Map<Application, Map<ComponentName, Service>> sStarted =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final AtomicInteger sStartId = new AtomicInteger();

    static {
        // Robolectric's RealBoundServices then creates a bound service of this package (onCreate,
        // onBind on the main thread) and hands onBind's binder to the connection, on its Executor.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        super.startService(intent);
        return start(intent);
    }

    @Implementation
    @Override
    protected ComponentName startServiceAsUser(Intent intent, UserHandle user) {
        super.startServiceAsUser(intent, user);
        return start(intent);
    }

    private static ComponentName start(Intent intent) {
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null
                || !RuntimeEnvironment.getApplication().getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        final ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        final Intent started = new Intent(intent);
        new Handler(Looper.getMainLooper()).post(() -> {
            Service service = startedServices().get(component);
            if (service == null) {
                // Created as Robolectric's RealBoundServices creates a bound one.
                service = (Service) Shadow.newInstanceOf(component.getClassName());
                ServiceController.of(service, started);
                startedServices().put(component, service);
                service.onCreate();
            }
            service.onStartCommand(started, 0, sStartId.incrementAndGet());
        });
        return component;
    }

    /** The services created by a start, by component. */
    public static Map<ComponentName, Service> startedServices() {
        return sStarted.computeIfAbsent(RuntimeEnvironment.getApplication(), app -> new ConcurrentHashMap<>());
    }
}
