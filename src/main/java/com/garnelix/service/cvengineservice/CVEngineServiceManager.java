/*
 * Client-side wrapper that binds to the CV engine service and turns its Binder calls into plain
 * calls that fall back to a default value. bind starts bindService with a callback executor. It
 * then blocks the caller for up to three seconds on a latch that the connection callback releases,
 * and reports success by whether the proxy got set. Each forwarding method reads the volatile
 * proxy once into a local. When unbound it returns a fallback value (FAILED, 0, false, -1 or
 * nothing), and it catches RemoteException and prints the stack trace. A disconnect notifies the
 * ServiceListener, clears the proxy and increments the crash counter in the static
 * ServiceConfiguration that all instances share.
 */
package com.garnelix.service.cvengineservice;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.aicv.CVStartResult;
import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.video.IpcFrame;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class CVEngineServiceManager {
    /**
     * Name used to build the shared ServiceConfiguration.
     */
    private static final String SERVICE_NAME = "cvengine";

    /**
     * Upper limit on how long bind blocks its caller while waiting for the connection.
     */
    private static final long SERVICE_CONNECT_TIMEOUT_SEC = 3;

    /**
     * Static, so every manager instance shares one configuration and one crash counter.
     */
    @NonNull
    private static final ServiceConfiguration sServiceConfiguration = new ServiceConfiguration(SERVICE_NAME);
    @NonNull
    private final ServiceListener mListener;
    @NonNull
    private final Executor mServiceListenerExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the executor thread writes it and the callers of the forwarding methods
     * read it.
     */
    private volatile ICVEngineService mService;
    /**
     * Replaced by a fresh latch on each bind, so a countDown from an earlier connection cannot
     * release a later wait.
     */
    private AtomicReference<CountDownLatch> mConnectionLatch = new AtomicReference<>();
    /**
     * Reused across binds while it is set; it becomes null after unbind or when bindService
     * refuses the bind.
     */
    private ServiceConnection mServiceConnection;

    public CVEngineServiceManager(@NonNull ServiceListener listener) {
        mListener = listener;
    }

    /**
     * The proxy is stored before the latch is released, so the woken bind sees a non-null
     * mService.
     */
    private void onServiceConnected(ICVEngineService service) {
        mService = service;
        mConnectionLatch.get().countDown();
    }

    /**
     * The listener runs before mService is cleared, so during the callback the manager still holds
     * the dead proxy.
     */
    private void onServiceDisconnected() {
        mListener.onServiceDisconnected();
        mService = null;

        // Every disconnect counts as a crash, including one caused by killProcess.
        sServiceConfiguration.incrementCounter(ServiceConfiguration.NAME_CRASH);
    }

    public synchronized boolean bind(@NonNull Context context, @NonNull Class<? extends Service> serviceClass) {
        // The new latch is installed before bindService, so the callback always counts down the
        // latch this call waits on.
        mConnectionLatch.set(new CountDownLatch(1));
        if (mServiceConnection == null) {
            mServiceConnection = createServiceConnection();
        }
        try {
            // BIND_AUTO_CREATE starts the service if it is not running. BIND_ABOVE_CLIENT makes
            // the system treat the service as more important than this client. Callbacks go to the
            // single-thread executor.
            if (!context.bindService(new Intent(context, serviceClass), Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT, mServiceListenerExecutor, mServiceConnection)) {
                // On refusal the connection object is dropped, so the next bind creates a new one.
                mServiceConnection = null;
                return false;
            }

            // A timeout does not end the call by itself, because the result is decided by mService
            // below. For example, if the service connects after 3.5 s, bind returns false even
            // though mService is set shortly afterwards.
            mConnectionLatch.get().await(SERVICE_CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // An interrupted wait also reaches this check, so the result is true whenever the proxy
        // arrived in time.
        return mService != null;
    }

    /**
     * mService is cleared even when there is no connection to unbind, so later calls use the
     * unbound fallbacks.
     */
    public synchronized void unbind(@NonNull Context context) {
        if (mServiceConnection != null) {
            context.unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        mService = null;
    }

    private ServiceConnection createServiceConnection() {
        return new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // asInterface wraps the raw binder as an ICVEngineService, giving a proxy for a
                // remote process or the stub itself in the same process.
                CVEngineServiceManager.this.onServiceConnected(ICVEngineService.Stub.asInterface(service));
            }

            public void onServiceDisconnected(ComponentName className) {
                CVEngineServiceManager.this.onServiceDisconnected();
            }
        };
    }

    public CVStartResult start(boolean shouldUseCachedControls, int executionMode, int personCounterMode) {
        // Copying to a local means a disconnect between the null check and the call cannot cause a
        // NullPointerException.
        ICVEngineService service = mService;
        if (service == null) {
            return CVStartResult.FAILED;
        }
        try {
            return service.start(shouldUseCachedControls, executionMode, personCounterMode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached only after a RemoteException, so a dead service and a failed start look the same
        // to the caller.
        return CVStartResult.FAILED;
    }

    public void stop() {
        ICVEngineService service = mService;
        if (service == null) {
            return;
        }
        try {
            service.stop();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void registerListener(@NonNull ICVEngineServiceListener listener) {
        ICVEngineService service = mService;
        if (service == null) {
            return;
        }
        try {
            service.registerListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void unregisterListener(@NonNull ICVEngineServiceListener listener) {
        ICVEngineService service = mService;
        if (service == null) {
            return;
        }
        try {
            service.unregisterListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setPersonCounterMode(int mode) {
        ICVEngineService service = mService;
        if (service == null) {
            return;
        }
        try {
            service.setPersonCounterMode(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 both when unbound and on a remote error, and the caller cannot tell either case
     * apart from a real mode 0.
     */
    public int getPersonCounterMode() {
        ICVEngineService service = mService;
        if (service == null) {
            return 0;
        }
        try {
            return service.getPersonCounterMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }


    public int getPersonCountAverage() {
        ICVEngineService service = mService;
        if (service == null) {
            return 0;
        }
        try {
            return service.getPersonCountAverage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getPersonCountInstant() {
        ICVEngineService service = mService;
        if (service == null) {
            return 0;
        }
        try {
            return service.getPersonCountInstant();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void notifyMainstreamStart() {
        ICVEngineService service = mService;
        if (service == null) {
            return;
        }
        try {
            service.notifyMainstreamStart();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void notifyMainstreamStop() {
        ICVEngineService service = mService;
        if (service == null) {
            return;
        }
        try {
            service.notifyMainstreamStop();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void notifyActivationRequested() {
        ICVEngineService service = mService;
        if (service == null) {
            return;
        }
        try {
            service.notifyActivationRequested();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void notifyPause() {
        ICVEngineService service = mService;
        if (service == null) {
            return;
        }
        try {
            service.notifyPause();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setExecutionMode(int executionMode) {
        ICVEngineService service = mService;
        if (service == null) {
            return;
        }
        try {
            service.setExecutionMode(executionMode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getExecutionMode() {
        ICVEngineService service = mService;
        if (service == null) {
            return 0;
        }
        try {
            return service.getExecutionMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setCurrentMainstreamResolution(int height, int width) {
        ICVEngineService service = mService;
        if (service == null) {
            return;
        }
        try {
            service.setCurrentMainstreamResolution(height, width);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setHomePosition(@NonNull PtzData ptzData) {
        ICVEngineService service = mService;
        if (service == null) {
            return;
        }
        try {
            service.setHomePosition(ptzData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean setVfFrameForTest(@NonNull IpcFrame frame) {
        ICVEngineService service = mService;
        if (service == null) {
            return false;
        }
        try {
            return service.setVfFrameForTest(frame);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An empty filepath is rejected on the service side and returns false there, just as the
     * unbound case does here.
     */
    public boolean recordVf(@NonNull String filepath, float fps, float durationSec, @IntRange(from = 0, to = 100) int qualityPercentage) {
        ICVEngineService service = mService;
        if (service == null) {
            return false;
        }
        try {
            return service.recordVf(filepath, fps, durationSec, qualityPercentage);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * -1 marks "no pid known" and makes killProcess do nothing.
     */
    private int getPid() {
        ICVEngineService service = mService;
        if (service == null) {
            return -1;
        }
        try {
            return service.getPid();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Kills the service process by the pid the service reports about itself. This is possible only
     * if the platform lets this process kill that one. The resulting disconnect callback then
     * increments the crash counter.
     */
    public void killProcess() {
        int pId;

        if ((pId = getPid()) != -1) {
            android.os.Process.killProcess(pId);
            // Wait until process is killed
            try {
                // Sleeps for a fixed half second; nothing checks that the process has actually
                // exited.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives callers the shared configuration that holds the crash counter.
     */
    public static ServiceConfiguration getConfiguration() {
        return sServiceConfiguration;
    }

    /**
     * Callback invoked on the executor thread when the service connection is lost.
     */
    public interface ServiceListener {
        void onServiceDisconnected();
    }
}
