/*
 * Binds to the attestation service in another package through an explicit component intent and
 * exposes its AIDL interface through an atomic reference. bindToService first releases any earlier
 * connection, then blocks the calling thread for up to 30 seconds until onServiceConnected stores
 * the interface and counts down the latch. Callers read the interface afterwards and get null if
 * the bind was refused, has not completed yet, or the service has disconnected.
 */
package com.garnelix.vc.deviceattestation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.garnelix.vc.attestationservice.IAttestationService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class that is responsible to bind to the {@link com.garnelix.vc.attestationservice.AttestationService}
 *
 */
public class AttestationServiceBinder {
    private static final String TAG = "AttestationServiceBinde";
    private final Context context;
    /**
     * Written by the connection callbacks and read by callers on other threads, hence the
     * AtomicReference.
     */
    private final AtomicReference<IAttestationService> serviceAtomicReference = new AtomicReference<>();
    /**
     * The connection of the current binding, released before the next bind.
     */
    private final AtomicReference<ServiceConnection> connectionReference = new AtomicReference<>();

    public AttestationServiceBinder(Context context) {
        // Uses the application context so the binding is not tied to the lifetime of whatever
        // context was passed in.
        this.context = context.getApplicationContext();
    }

    public IAttestationService getServiceAtomicReference() {
        return serviceAtomicReference.get();
    }

    public void bindToService() {
        Log.d(TAG, "bindToService: ");
        // getAndSet(null) hands the previous connection to exactly one caller, so it is unbound
        // only once.
        ServiceConnection previousConnection = connectionReference.getAndSet(null);
        if (previousConnection != null) {
            serviceAtomicReference.set(null);
            context.unbindService(previousConnection);
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.garnelix.vc.attestationservice", "com.garnelix.vc.attestationservice.AttestationService"));
        CountDownLatch countDownLatch = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(TAG, "onServiceConnected:");
                serviceAtomicReference.set(IAttestationService.Stub.asInterface(service));
                countDownLatch.countDown();
            }

            public void onServiceDisconnected(ComponentName className) {
                serviceAtomicReference.set(null);
                Log.i(TAG, "onServiceDisconnected:");
            }

            @Override
            public void onBindingDied(ComponentName name) {

            }

            @Override
            public void onNullBinding(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE starts the service if needed; a false result means no binding happens,
        // so nothing is stored and the latch is not awaited.
        boolean willBind = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "Will bind " + willBind);
        if (!willBind) {
            return;
        }
        connectionReference.set(connection);
        try {
            // Connection callbacks arrive on the main thread, so calling this from that thread can
            // only end by timing out; the await result is only logged.
            Log.i(TAG, "connected = " + countDownLatch.await(30, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException while trying to bind", e);
        }
    }
}
