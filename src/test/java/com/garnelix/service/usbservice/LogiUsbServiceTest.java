/*
 * Boots the host, binds the USB manager and registers a listener that appends every authorization
 * change it hears to a shared list. The tests plug devices through the authorization HAL singleton
 * and poll that list, add and remove white-list entries by device and by class, and check that
 * turning the white list off is written to the service configuration. The last test stops and
 * restarts the USB service through the system service, fires the old binder's death notices, and
 * expects the same listener to hear a device plugged afterwards.
 */
package com.garnelix.service.usbservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.ServiceManager;

import com.garnelix.host.Host;
import com.garnelix.host.HostBinder;
import com.garnelix.service.baseservice.IServiceConnectionListener;
import com.garnelix.service.models.control.SystemServiceType;
import com.garnelix.service.models.usb.LogiUsbDevice;
import com.garnelix.service.models.usb.LogiUsbInterface;
import com.garnelix.service.systemservice.SystemServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import vendor.logitech.hardware.usb_authorization.V1_0.UsbAuthorizationDevice;
import vendor.logitech.hardware.usb_authorization.V1_0.UsbDevice;

/** The USB white list through the started USB service; the authorization HAL is the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogiUsbServiceTest {

    /**
     * The ids shared by the plugged HAL device and the white-list entries; last() matches changes
     * on VID only.
     */
    private static final int VID = 0x1234;
    private static final int PID = 0x5678;

    private final LogiUsbServiceManager mUsb = new LogiUsbServiceManager();
    /**
     * Written by the listener callback while the test thread polls it, so it needs a list that
     * tolerates concurrent reads and appends.
     */
    private final List<LogiUsbDevice> mChanges = new CopyOnWriteArrayList<>();

    @Before
    public void boot() {
        // Host.problems() is the failure message, so a boot timeout prints what went wrong.
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        assertTrue(mUsb.bind());
        mUsb.registerListener(new LogiUsbListenerStub() {
            @Override
            public void onAuthorizationChanged(LogiUsbDevice device) {
                mChanges.add(device);
            }
        });
    }

    @Test
    public void whitelistedDeviceGetsAuthorizedAndListenersHear() {
        mUsb.enableWhiteList(true);
        assertTrue(mUsb.isWhiteListEnabled());
        // The raw class number 3 is passed as the HAL device's class field.
        plug(VID, PID, 3);
        // While the white list is on and the device is not on it, the latest change for VID must
        // report it as unauthorized.
        assertTrue(Host.runUntil(() -> last(false), Duration.ofSeconds(5)));

        assertTrue(mUsb.addDeviceToExtendedWhiteList(device(VID, PID, LogiUsbInterface.HID)));

        // The device is not plugged again, yet a later change must report it as authorized once it
        // is on the extended list.
        assertTrue(Host.runUntil(() -> last(true), Duration.ofSeconds(5)));
        assertTrue(mUsb.getExtendedWhiteList().stream().anyMatch(d -> d.getVid() == VID && d.getPid() == PID));
        assertTrue(mUsb.removeDeviceFromExtendedWhiteList(device(VID, PID, LogiUsbInterface.HID)));
    }

    @Test
    public void everyUsbClassMapsToTheHalAndBack() {
        // Adds, finds and removes each enum value in turn, so each class must survive the
        // conversion to the HAL form and back.
        for (LogiUsbInterface usbClass : LogiUsbInterface.values()) {
            assertTrue(usbClass.name(), mUsb.addUsbClassToExtendedWhiteList(usbClass));
            assertTrue(usbClass.name(), mUsb.getExtendedWhiteList().stream().anyMatch(d -> d.getInterface() == usbClass));
            assertTrue(usbClass.name(), mUsb.removeUsbClassFromExtendedWhiteList(usbClass));
        }
        // The loop removed every class, so removing VIDEO a second time finds no entry and returns
        // false.
        assertFalse(mUsb.removeUsbClassFromExtendedWhiteList(LogiUsbInterface.VIDEO));
    }

    @Test
    public void whiteListChoiceIsKeptForTheNextStart() {
        mUsb.enableWhiteList(false);

        assertFalse(mUsb.isWhiteListEnabled());
        // The choice is read back from the service configuration as the string "false"; the empty
        // default makes a missing key fail.
        assertEquals("false", LogiUsbServiceManager.getServiceConfiguration()
                .getPropertyString(LogiUsbServiceProperties.PROP_AUTHORIZATION_ENABLE, ""));
    }

    /** The client's listener is registered again on the USB service that comes back after a restart. */
    @Test
    public void listenerHearsTheRestartedService() {
        // Captured before the stop, because the death notices below are fired on this old binder.
        final IBinder old = ServiceManager.getService(ILogiUsbService.class.getName());
        final SystemServiceManager system = new SystemServiceManager();
        // && short-circuits, so stop is only attempted after bind succeeds.
        assertTrue(system.bind() && system.stop(SystemServiceType.USB));
        // As the system service restarts one: bind (waiting for the connection, as a binder thread would), init, start.
        final CompletableFuture<Boolean> started = CompletableFuture.supplyAsync(() -> system.start(SystemServiceType.USB)
                && system.serviceApiInit(SystemServiceType.USB) && system.serviceApiStart(SystemServiceType.USB));
        // The restart runs on a pool thread while runUntil keeps the main looper turning. join is
        // reached only when isDone is true, so it cannot block.
        assertTrue(Host.runUntil(started::isDone, Duration.ofSeconds(15)) && started.join());
        final AtomicBoolean connected = new AtomicBoolean();
        // Added after the restart, so the flag can only be set by the manager's reconnection once
        // the death notices below are delivered.
        mUsb.addConnectionListener(new IServiceConnectionListener() {
            @Override
            public void onServiceConnected() {
                connected.set(true);
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        // The host's part of the old service's end: whoever linked to its binder hears of its death.
        Shadow.<HostBinder>extract(old).getDeathRecipients().forEach(IBinder.DeathRecipient::binderDied);
        assertTrue(Host.runUntil(connected::get, Duration.ofSeconds(5)));

        // The listener was registered in boot(), before the restart, so a change heard now shows
        // it was registered again on the new service.
        plug(VID, PID, 3);

        // Any change counts here; its authorization state is not checked.
        assertTrue(Host.runUntil(() -> !mChanges.isEmpty(), Duration.ofSeconds(5)));
    }

    /**
     * Looks only at the latest change. It is true when that change is for VID and its authorized
     * flag matches; an empty list gives false, and the PID is not compared.
     */
    private boolean last(boolean authorized) {
        return !mChanges.isEmpty() && mChanges.get(mChanges.size() - 1).getVid() == VID
                && mChanges.get(mChanges.size() - 1).getAuthorized() == authorized;
    }

    /**
     * Fills the HAL's device record and plugs it into the HAL singleton, as a physical plug would.
     */
    private static void plug(int vid, int pid, int usbClass) {
        final UsbDevice device = new UsbDevice();
        device.vid = vid;
        device.pid = pid;
        device.usbClass = usbClass;
        UsbAuthorizationDevice.get().plugDevice(device);
    }

    /**
     * Builds the model that the white-list calls take, with manufacturer and product set to empty
     * strings.
     */
    private static LogiUsbDevice device(int vid, int pid, LogiUsbInterface usbClass) {
        final LogiUsbDevice.Builder builder = new LogiUsbDevice.Builder();
        builder.setVid(vid);
        builder.setPid(pid);
        builder.setInterface(usbClass);
        builder.setManufacturer("");
        builder.setProduct("");
        return builder.build();
    }
}
