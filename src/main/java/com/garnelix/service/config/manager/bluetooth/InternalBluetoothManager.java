/*
 * Publishes whether Bluetooth is enabled, with a change timestamp, as device properties and lets
 * callers turn the adapter on or off. start registers a receiver for adapter state broadcasts and
 * forces one check. Each broadcast triggers a check that publishes only when the enabled flag
 * differs from the last one seen. The Context passed to start supplies the receiver registration,
 * the content resolver and the BluetoothManager, and stop unregisters the receiver from it.
 */
package com.garnelix.service.config.manager.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.config.IDeviceListener;
import com.garnelix.service.config.manager.BaseInternalSourcedManager;
import com.garnelix.service.config.manager.device.DeviceInfoManager;
import com.garnelix.service.config.manager.device.IDeviceInfoManager;
import com.garnelix.service.config.util.TimestampUtil;
import com.garnelix.syncdatamodel.model.device.DeviceProperty;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("WeakerAccess")
public final class InternalBluetoothManager extends BaseInternalSourcedManager<Context>
{
	@NonNull
	private final BluetoothBroadcastReceiver mBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();

	/**
	 * Last enabled state seen by checkBluetoothState; starts false and is used only to suppress
	 * notifications when the state has not changed.
	 */
	@NonNull
	private final AtomicBoolean mBluetoothEnabledRef = new AtomicBoolean(false);

	@NonNull
	private final IntentFilter mIntentFilter = new IntentFilter();
	{
		// Only ACTION_STATE_CHANGED is registered, so the receiver sees adapter state transitions
		// and nothing else.
		mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	}
	
	public InternalBluetoothManager(@NonNull Handler handler,
			@NonNull IDeviceInfoManager deviceInfoManager,
			@NonNull IDeviceListener deviceListener)
	{
		super(handler, deviceInfoManager, deviceListener);
	}
	
	@Override
	public void start(@NonNull Context context)
	{
		super.start(context);

		context.registerReceiver(mBluetoothBroadcastReceiver, mIntentFilter);
		
		// The check is forced so the initial state is published even when it matches the false
		// default, e.g. when Bluetooth is already off at start.
		checkBluetoothState(true);
	}
	
	@Override
	public void stop()
	{
		try
		{
			Context context = mSource;
			if(context != null)
			{
				// unregisterReceiver throws if the receiver is not registered; the catch keeps
				// super.stop() reachable.
				context.unregisterReceiver(mBluetoothBroadcastReceiver);
			}
			else
			{
				Log.e(getTag(), "Context is NULL"); 
			}
		}
		catch(Exception e)
		{
			Log.e(getTag(), "Exception during manager stopping.", e); 
		}
		
		super.stop();
	}
	
	private void checkBluetoothState(final boolean forceNotifying)
	{
		postToHandlerCurrent(() ->
        {
            Context context = mSource;
            if(context != null)
            {
                final ContentResolver contentResolver = context.getContentResolver();
                if(contentResolver != null)
                {
                    try
                    {
                        BluetoothAdapter adapter = getBluetoothAdapterOrThrowException();
                        boolean actualState = adapter.isEnabled();

                        Log.d(getTag(), "checkBluetoothState. Is enabled: " + actualState);

                        // Example: the stored value is false and the adapter is now enabled, so
                        // the state is published. A later broadcast for an intermediate state such
                        // as turning off, while isEnabled() still returns true, publishes nothing.
                        if(forceNotifying || mBluetoothEnabledRef.get() != actualState)
                        {
                            DeviceInfoManager.StateBuilder stateBuilder = mDeviceInfoManager.newStateBuilder();

                            long timestamp = TimestampUtil.getLastChangedTimestamp(contentResolver, DeviceProperty.BLUETOOTH_TIMESTAMP.value, actualState);

                            stateBuilder.setProperty(DeviceProperty.BLUETOOTH_ENABLED, String.valueOf(actualState));
                            stateBuilder.setProperty(DeviceProperty.BLUETOOTH_TIMESTAMP, String.valueOf(timestamp));

                            updateDeviceAndNotify(stateBuilder);
                        }

                        // Stored whether or not a notification went out; when an exception is
                        // thrown it keeps its old value.
                        mBluetoothEnabledRef.set(actualState);
                    }
                    catch(IllegalStateException e)
                    {
                        Log.e(getTag(), "checkBluetoothState error", e);
                    }
                }
                else
                {
                    Log.e(getTag(), "Content resolver is NULL"); 
                }
            }
            else
            {
                Log.e(getTag(), "checkBluetoothState context is NULL"); 
            }
        });
	}
	
	/**
	 * Returns false when no adapter can be obtained and otherwise the adapter's answer; the
	 * resulting state change reaches this manager later through the broadcast receiver.
	 */
	public boolean enableBluetooth()
	{
		boolean result = false;

		try
		{
			BluetoothAdapter adapter = getBluetoothAdapterOrThrowException();
			result = adapter.enable();
			Log.d(getTag(), "enableBluetooth " + result);
		}
		catch(IllegalStateException e)
		{
			Log.e(getTag(), "enableBluetooth error", e);
		}
		return result;
	}

	public boolean disableBluetooth()
	{
		boolean result = false;

		try
		{
			BluetoothAdapter adapter = getBluetoothAdapterOrThrowException();
			result = adapter.disable();
			Log.d(getTag(), "disableBluetooth " + result);
		}
		catch(IllegalStateException e)
		{
			Log.e(getTag(), "disableBluetooth error", e);
		}

		return result;
	}

	@NonNull
	private BluetoothAdapter getBluetoothAdapterOrThrowException() throws IllegalStateException
	{
		Context context = mSource;
		if(context != null)
		{
			BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if(manager != null)
			{
				BluetoothAdapter adapter = manager.getAdapter();
				if(adapter != null)
				{
					return adapter;
				}
				else
				{
					Log.e(getTag(), "Bluetooth adapter is NULL. Should not happen.");
				}
			}
			else
			{
				Log.e(getTag(), "Bluetooth manager is NULL. Should not happen."); 
			}
		}
		else
		{
			Log.e(getTag(), "Context is NULL. Should not happen.");
		}
		
		// Each missing link in the chain logs its own message and falls through to this single
		// throw, which the callers in this class catch.
		throw new IllegalStateException("Unable to get BluetoothAdapter. Check your configuration");
	}
	
	private class BluetoothBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(getTag(), "Bluetooth state changed");
			String action = intent.getAction();
		
			// The action is checked again even though the filter admits only this one.
			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
				checkBluetoothState(false);
			}
		}
	}
}
