/*
 * Runs a service that exposes USB authorization whitelisting over binder and passes device events
 * from the USB authorization HAL on to registered listeners. Binder calls go through the mBinder
 * stub to synchronized private methods, each gated by canInvokeFeatureApi. These methods convert
 * between the service's LogiUsbDevice and LogiUsbInterface models and the HAL's UsbDevice and
 * UsbInterface types. The lifecycle needs a set order: doInit creates the HAL manager; doStart
 * connects it, attaches the HAL listener and reapplies the saved enable setting; doStop detaches
 * the listener and disconnects. HAL callbacks are converted and fanned out to every listener held
 * by mListenersDelegate.
 */
package com.garnelix.service.usbservice;

import android.content.Intent;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;
import com.garnelix.service.baseservice.ServiceListenersDelegate;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.halmanager.usbauthorization.UsbAuthorizationHalManager;
import com.garnelix.service.halmanager.usbauthorization.UsbAuthorizationHalManagerListener;
import com.garnelix.service.halmanager.usbauthorization.UsbInterface;
import com.garnelix.service.models.usb.LogiUsbDevice;
import com.garnelix.service.models.usb.LogiUsbInterface;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.ArrayList;
import java.util.List;

import vendor.logitech.hardware.usb_authorization.V1_0.UsbDevice;

public class LogiUsbService extends BaseService {
    private static final String TAG = "Logi_USBS";
    public static final String MODULE_TAG = TAG + "_";

    /**
     * Selects which listener callback notifyListener invokes.
     */
    private enum NotificationEvent {
        AuthorizationChanged,
        DeviceRemoved,
    }

    private final static Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Holds the ILogiUsbListener objects registered through the binder and performs the fan-out in
     * notifyListener.
     */
    private final ServiceListenersDelegate<ILogiUsbListener> mListenersDelegate = new ServiceListenersDelegate<>(TAG);

    private final ServiceConfiguration mSrvCfg = LogiUsbServiceManager.getServiceConfiguration();

    /**
     * Created in doInit and left null if that fails. doStart, doStop and every whitelist method
     * use it without a null check, so they depend on doInit having succeeded.
     */
    private UsbAuthorizationHalManager mLogiUsbHalManager;

    /**
     * Receives HAL events; each event is converted once for tracing and then again for each
     * listener inside notifyListener.
     */
    private final UsbAuthorizationHalManagerListener mLogiUsbHalManagerListener =
            new UsbAuthorizationHalManagerListener() {
                @Override
                public void onAuthorizationChanged(UsbDevice device) {
                    LOGGER.traceMethodCall("device", usbDeviceToLogiUsbDevice(device));
                    notifyListener(NotificationEvent.AuthorizationChanged, device);
                }

                @Override
                public void onDeviceRemoved(UsbDevice device) {
                    LOGGER.traceMethodCall("device", usbDeviceToLogiUsbDevice(device));
                    notifyListener(NotificationEvent.DeviceRemoved, device);
                }
            };
    /**
     * Binder-facing API; each method only traces its arguments and delegates to the private method
     * of the same name, where the locking and the feature check happen.
     */
    private final ILogiUsbService.Stub mBinder = new ILogiUsbService.Stub() {
        @Override
        public void enableWhiteList(boolean enabled) {
            LOGGER.traceMethodCall("enabled", enabled);
            LogiUsbService.this.enableWhiteList(enabled);
        }

        @Override
        public boolean isWhiteListEnabled() {
            LOGGER.traceMethodCall();
            return LogiUsbService.this.isWhiteListEnabled();
        }

        @Override
        public List<LogiUsbDevice> getStaticWhiteList() {
            LOGGER.traceMethodCall();
            return LogiUsbService.this.getStaticWhiteList();
        }

        @Override
        public List<LogiUsbDevice> getExtendedWhiteList() {
            LOGGER.traceMethodCall();
            return LogiUsbService.this.getExtendedWhiteList();
        }

        @Override
        public boolean addDeviceToExtendedWhiteList(LogiUsbDevice device) {
            LOGGER.traceMethodCall("device", device);
            return LogiUsbService.this.addDeviceToExtendedWhiteList(device);
        }

        @Override
        public boolean removeDeviceFromExtendedWhiteList(LogiUsbDevice device) {
            LOGGER.traceMethodCall("device", device);
            return LogiUsbService.this.removeDeviceFromExtendedWhiteList(device);
        }

        @Override
        public boolean addUsbClassToExtendedWhiteList(LogiUsbInterface usbInterface) {
            LOGGER.traceMethodCall("usbInterface", usbInterface);
            return LogiUsbService.this.addUsbClassToExtendedWhiteList(usbInterface);
        }

        @Override
        public boolean removeUsbClassFromExtendedWhiteList(LogiUsbInterface usbInterface) {
            LOGGER.traceMethodCall("usbInterface", usbInterface);
            return LogiUsbService.this.removeUsbClassFromExtendedWhiteList(usbInterface);
        }

        @Override
        public void registerListener(ILogiUsbListener listener) {
            LOGGER.traceMethodCall("listener", listener);
            LogiUsbService.this.registerListener(listener);
        }

        @Override
        public void unregisterListener(ILogiUsbListener listener) {
            LOGGER.traceMethodCall("listener", listener);
            LogiUsbService.this.unregisterListener(listener);
        }
    };

    @Override
    protected synchronized boolean doInit() {
        LOGGER.traceMethodCall();
        try {
            if (mLogiUsbHalManager == null) {
                mLogiUsbHalManager = new UsbAuthorizationHalManager();
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Get LOGI USB HAL service failed: " + e.toString());
        }

        return false;
    }

    @Override
    protected synchronized boolean doStart() {
        // Connect must come before setListener. If either step fails, start returns false, and a
        // connection made by the earlier step stays in place.
        if (!mLogiUsbHalManager.connect()) {
            Log.e(TAG, "Can't connect to LOGI USB HAL on INIT!");
            return false;
        }

        if (!mLogiUsbHalManager.setListener(mLogiUsbHalManagerListener)) {
            Log.e(TAG, "Can't set listener to LOGI USB HAL on INIT!");
            return false;
        }

        // An empty value means the setting was never stored, so the HAL's current state is left as
        // it is. Otherwise only the exact string "true" enables the whitelist: "false", "TRUE" or
        // any other text disables it.
        final String enabledStr = mSrvCfg.getPropertyString(LogiUsbServiceProperties.PROP_AUTHORIZATION_ENABLE, "");
        if (!enabledStr.equals("")) {
            mLogiUsbHalManager.enableWhiteList(enabledStr.equals("true"));
        }

        return true;
    }

    @Override
    protected synchronized void doStop(boolean isFwUpdate) {
        LOGGER.traceMethodCall("isFwUpdate", isFwUpdate);

        // Removes the listener before disconnecting, which reverses the order used in doStart.
        mLogiUsbHalManager.removeListener(mLogiUsbHalManagerListener);
        mLogiUsbHalManager.disconnect();
    }

    @Override
    protected void doCreate() {
        LOGGER.traceMethodCall();

        // Publishes the feature binder and the base binder under separate names so clients can
        // look up either one.
        ServiceManager.addService(ILogiUsbService.class.getName(), mBinder);
        ServiceManager.addService(BaseServiceManager.getBaseServiceName(ILogiUsbService.class, IBaseService.class),
                mBaseBinder);
    }

    public IBinder onBind(Intent intent) {
        LOGGER.traceMethodCall();
        // An intent whose action is the IBaseService class name gets the base binder; any other
        // action, including none, gets the USB service binder.
        return IBaseService.class.getName().equals(intent.getAction()) ? mBaseBinder : mBinder;
    }

    /**
     * Stores the choice in configuration before applying it to the HAL, so doStart can restore it
     * after a restart. When the feature check fails, nothing is stored or changed.
     */
    private synchronized void enableWhiteList(boolean enabled) {
        if (!canInvokeFeatureApi(false, TAG)) return;
        mSrvCfg.setPropertyBoolean(LogiUsbServiceProperties.PROP_AUTHORIZATION_ENABLE, enabled);
        mLogiUsbHalManager.enableWhiteList(enabled);
    }

    private synchronized boolean isWhiteListEnabled() {
        // When the feature check fails, this reports the whitelist as disabled without querying
        // the HAL.
        if (!canInvokeFeatureApi(false, TAG)) return false;
        return mLogiUsbHalManager.isWhiteListEnabled();
    }

    private synchronized List<LogiUsbDevice> getStaticWhiteList() {
        // When the feature check fails, this returns a new empty list, which looks the same as an
        // empty whitelist.
        if (!canInvokeFeatureApi(false, TAG)) return new ArrayList<>();
        return usbDeviceListToLogiUsbDeviceList(mLogiUsbHalManager.getStaticWhiteList());
    }

    private synchronized List<LogiUsbDevice> getExtendedWhiteList() {
        if (!canInvokeFeatureApi(false, TAG)) return new ArrayList<>();
        return usbDeviceListToLogiUsbDeviceList(mLogiUsbHalManager.getExtendedWhiteList());
    }

    private synchronized boolean addDeviceToExtendedWhiteList(LogiUsbDevice device) {
        if (!canInvokeFeatureApi(false, TAG)) return false;
        return mLogiUsbHalManager.addDeviceToExtendedWhiteList(logiUsbDeviceToUsbDevice(device));
    }

    private synchronized boolean removeDeviceFromExtendedWhiteList(LogiUsbDevice device) {
        if (!canInvokeFeatureApi(false, TAG)) return false;
        return mLogiUsbHalManager.removeDeviceFromExtendedWhiteList(logiUsbDeviceToUsbDevice(device));
    }

    private synchronized boolean addUsbClassToExtendedWhiteList(LogiUsbInterface logiUsbInterface) {
        if (!canInvokeFeatureApi(false, TAG)) return false;
        // Maps the interface by enum constant name; if a LogiUsbInterface name has no matching
        // UsbInterface constant, valueOf throws IllegalArgumentException.
        final UsbInterface usbInterface = UsbInterface.valueOf(logiUsbInterface.name());
        return mLogiUsbHalManager.addUsbClassToExtendedWhiteList(usbInterface);
    }

    private synchronized boolean removeUsbClassFromExtendedWhiteList(LogiUsbInterface logiUsbInterface) {
        if (!canInvokeFeatureApi(false, TAG)) return false;
        final UsbInterface usbInterface = UsbInterface.valueOf(logiUsbInterface.name());
        return mLogiUsbHalManager.removeUsbClassFromExtendedWhiteList(usbInterface);
    }

    /**
     * Unlike the whitelist methods, this is not synchronized, and it passes true rather than false
     * to canInvokeFeatureApi.
     */
    private void registerListener(ILogiUsbListener listener) {
        if (!canInvokeFeatureApi(true, TAG)) return;
        mListenersDelegate.registerListener(listener);
    }

    private void unregisterListener(ILogiUsbListener listener) {
        if (!canInvokeFeatureApi(true, TAG)) return;
        mListenersDelegate.unregisterListener(listener);
    }

    /**
     * Converts the device separately for each listener, so no two listeners share one
     * LogiUsbDevice instance. An event outside the enum cases is only logged.
     */
    private void notifyListener(NotificationEvent event, UsbDevice device) {
        mListenersDelegate.notifyListeners(listener -> {
            switch (event) {
                case AuthorizationChanged:
                    listener.onAuthorizationChanged(usbDeviceToLogiUsbDevice(device));
                    break;
                case DeviceRemoved:
                    listener.onDeviceRemoved(usbDeviceToLogiUsbDevice(device));
                    break;
                default:
                    Log.e(TAG, "Unhandled event=" + event);
                    break;
            }
        });
    }

    /**
     * Copies each field into a new HAL UsbDevice; the interface is matched to UsbInterface by name
     * and stored as its halValue code.
     */
    private static UsbDevice logiUsbDeviceToUsbDevice(LogiUsbDevice logiUsbDevice) {
        final UsbInterface usbInterface = UsbInterface.valueOf(logiUsbDevice.getInterface().name());
        final UsbDevice usbDevice = new UsbDevice();
        usbDevice.authorized = logiUsbDevice.getAuthorized();
        usbDevice.vid = logiUsbDevice.getVid();
        usbDevice.pid = logiUsbDevice.getPid();
        usbDevice.usbClass = usbInterface.halValue();
        usbDevice.manufacturer = logiUsbDevice.getManufacturer();
        usbDevice.product = logiUsbDevice.getProduct();
        return usbDevice;
    }

    /**
     * Does the reverse of logiUsbDeviceToUsbDevice: getByCode resolves the numeric usbClass, which
     * is then matched to a LogiUsbInterface by constant name.
     */
    private static LogiUsbDevice usbDeviceToLogiUsbDevice(UsbDevice usbDevice) {
        final UsbInterface usbInterface = UsbInterface.getByCode(usbDevice.usbClass);
        final LogiUsbDevice.Builder builder = new LogiUsbDevice.Builder();
        builder.setAuthorized(usbDevice.authorized);
        builder.setVid(usbDevice.vid);
        builder.setPid(usbDevice.pid);
        builder.setInterface(LogiUsbInterface.valueOf(usbInterface.name()));
        builder.setManufacturer(usbDevice.manufacturer);
        builder.setProduct(usbDevice.product);
        return builder.build();
    }

    /**
     * Always returns a new list in input order; an empty HAL list gives an empty result.
     */
    private static List<LogiUsbDevice> usbDeviceListToLogiUsbDeviceList(ArrayList<UsbDevice> usbDeviceList) {
        final List<LogiUsbDevice> logiUsbDeviceList = new ArrayList<>();
        usbDeviceList.forEach(dev -> logiUsbDeviceList.add(usbDeviceToLogiUsbDevice(dev)));
        return logiUsbDeviceList;
    }
}
