package com.garnelix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.ServiceManager;

import com.garnelix.platform.zoom.internal.ZoomVendorAppService;
import com.garnelix.platform.zoom.zdm.ZdmService;
import com.garnelix.ultrasonicdeviceservice.UltrasonicDeviceService;
import com.garnelix.vc.analytics.collector.CollectorService;
import com.garnelix.vc.attestationservice.AttestationService;

import logitech.hardware.app.LogitechPlatformService;
import logitech.hardware.tap.TapManagerService;

/**
 * Host part: the one place where the other programs of the device are put in place, each a
 * stand-in from stubs/, where this program looks for them: in ServiceManager by name, or as the
 * service an explicit bind of their component reaches.
 */
final class OtherPrograms {
    private OtherPrograms() {
    }

    static void register(Application app) {
        ServiceManager.addService("zoomvendorservice", new ZoomVendorAppService(app));
        ServiceManager.addService("ultrasonicdeviceservice", new UltrasonicDeviceService());
        ServiceManager.addService("tapmanagerservice", new TapManagerService(app));
        ServiceManager.addService("logitechplatformservice", new LogitechPlatformService(app));

        bound(app, "com.garnelix.platform.zoom.zdm", "com.garnelix.platform.zoom.zdm.ZdmService", new ZdmService());
        bound(app, "com.garnelix.vc.analytics", "com.garnelix.vc.analytics.collector.CollectorService", new CollectorService());
        bound(app, "com.garnelix.vc.attestationservice", "com.garnelix.vc.attestationservice.AttestationService",
                new AttestationService());
    }

    private static void bound(Application app, String packageName, String className, IBinder binder) {
        final ComponentName component = new ComponentName(packageName, className);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
    }
}
