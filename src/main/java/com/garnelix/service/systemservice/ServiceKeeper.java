/*
 * Ties one system service's bind Intent to its manager and reports connection changes. The
 * constructor builds the Intent, and callers pass getIntent and getConnection to bindService
 * themselves. On connect, the shared connection notifies analytics, then calls bind on the
 * manager, then the optional listener. On an unexpected loss it counts a crash, unbinds the
 * manager, reports the new count and then tells the listener.
 */
package com.garnelix.service.systemservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.control.SystemServiceType;
import com.garnelix.service.systemservice.analytics.SystemServiceAnalyticsManager;

public class ServiceKeeper<ServiceManager extends BaseServiceManager> {

    private static final String TAG = "Logi_SS_" + ServiceKeeper.class.getSimpleName();

    private Intent mIntent;
    private SystemServiceType mType;
    private ServiceManager mManager;
    private Context mContext;
    private IServiceKeeperListener mConnectionListener;
    private SystemServiceAnalyticsManager mAnalyticsManager;

    public ServiceKeeper(Context context, SystemServiceType type, ServiceManager manager,
                         Class<?> cls, IServiceKeeperListener connListener,
                         SystemServiceAnalyticsManager analyticsManager) {
        super();
        this.mContext = context;
        // The Intent names cls as its component, so the action set next does not decide which
        // service is reached.
        this.mIntent = new Intent(context, cls);
        this.mIntent.setAction(IBaseService.class.getName());

        this.mType = type;
        this.mManager = manager;
        this.mConnectionListener = connListener;
        this.mAnalyticsManager = analyticsManager;
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Service connected: " + className);

            // The analytics manager is called with no null check, so it must be supplied, unlike
            // the listener.
            mAnalyticsManager.onServiceConnected(mType);

            mManager.bind();

            if (mConnectionListener != null) {
                mConnectionListener.onServiceConnected(mType);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been
            // unexpectedly lost, so it is counted as a crash.
            mManager.getConfiguration().incrementCounter(
                    ServiceConfiguration.NAME_CRASH);

            mManager.unbind();
            Log.e(TAG, "Service disconnected: " + className);

            // The counter is read after the increment, so analytics gets a count that includes
            // this loss, e.g. 2 on the second one.
            mAnalyticsManager.onServiceDisconnected(mType, mManager.getConfiguration().
                    getCounter(ServiceConfiguration.NAME_CRASH));

            if (mConnectionListener != null) {
                mConnectionListener.onServiceDisconnected(mType);
            }
        }
    };

    public ServiceManager get() {
        return mManager;
    }

    public ServiceConnection getConnection() {
        return mConnection;
    }

    /**
     * Must follow a bindService that used getConnection, since Android throws
     * IllegalArgumentException for an unregistered connection. A deliberate unbind does not fire
     * onServiceDisconnected, so no crash is counted.
     */
    public void unbindService() {
        if (mConnection != null) {
            mContext.unbindService(mConnection);
        }
    }

    public Intent getIntent() {
        return mIntent;
    }

    /**
     * May be null, in which case only analytics and the manager learn of connection changes.
     */
    public interface IServiceKeeperListener {
        void onServiceConnected(SystemServiceType type);

        void onServiceDisconnected(SystemServiceType type);
    }

}
