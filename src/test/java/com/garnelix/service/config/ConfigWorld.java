package com.garnelix.service.config;

import static org.junit.Assert.assertTrue;

import android.os.RemoteException;
import android.os.ServiceManager;

import com.garnelix.host.Host;
import com.garnelix.syncdatamodel.model.device.Device;

import java.time.Duration;
import java.util.function.Predicate;

/**
 * Test side of the config area: boots the program, then waits for ConfigService's own ready flag
 * (set once its managers have started, 5 s after its start) and hands out the client other apps
 * use. Each test class boots once (the program keeps process-wide state).
 */
final class ConfigWorld {
    private ConfigWorld() {
    }

    static ConfigServiceManager boot() throws RemoteException {
        assertTrue("program not ready:\n" + Host.problems(), Host.boot(Duration.ofSeconds(90)));
        // ConfigServiceManager.isReady() reports the binding; the service's ready flag is read
        // through its published binder, as another app would.
        final IConfigurationService service = IConfigurationService.Stub.asInterface(
                ServiceManager.getService(IConfigurationService.class.getName()));
        assertTrue("ConfigService never ready", Host.runUntil(() -> {
            try {
                return service.isReady();
            } catch (RemoteException e) {
                return false;
            }
        }, Duration.ofSeconds(20)));
        final ConfigServiceManager config = new ConfigServiceManager();
        assertTrue(config.bind());
        return config;
    }

    /** Runs the program until the last known device matches (true) or 10 s pass (false). */
    static boolean awaitDevice(ConfigServiceManager config, Predicate<Device> condition) {
        return awaitDevice(config, condition, Duration.ofSeconds(10));
    }

    /** Runs the program until the last known device matches (true) or the time is up (false). */
    static boolean awaitDevice(ConfigServiceManager config, Predicate<Device> condition, Duration timeout) {
        return Host.runUntil(() -> {
            try {
                return condition.test(config.getLastKnownDevice());
            } catch (RemoteException e) {
                return false;
            }
        }, timeout);
    }

    static String property(Device device, String key) {
        return device.getSelfDescriptor().getProperties().get(key);
    }
}
