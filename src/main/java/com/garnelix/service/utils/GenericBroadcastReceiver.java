/*
 * Forwards the action string of every matching broadcast to a consumer supplied by the caller.
 * register builds the receiver for the given actions and registers it at once. registerSelf and
 * unregisterSelf can then toggle it, and an atomic flag turns repeated calls of either into
 * no-ops, so the context never sees a double registration or an unregistration of a receiver it
 * does not hold.
 */
package com.garnelix.service.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.android.internal.util.Preconditions;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class GenericBroadcastReceiver extends BroadcastReceiver {
    private Context mContext;
    private String[] mActions;
    private Consumer<String> mConsumer;
    private AtomicBoolean mIsRegistered;

    public GenericBroadcastReceiver(@NonNull Context context, @NonNull Consumer<String> consumer,
                                    @NonNull String[] actions) {
        mContext = context;
        mConsumer = consumer;
        mActions = actions;
        mIsRegistered = new AtomicBoolean();
    }

    public static GenericBroadcastReceiver register(Context context,
                                                    Consumer<String> consumer,
                                                    String... actions) {
        Preconditions.checkNotNull(actions);
        GenericBroadcastReceiver genericBroadcastReceiver = new GenericBroadcastReceiver(context, consumer, actions);
        genericBroadcastReceiver.registerSelf();
        return genericBroadcastReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mConsumer.accept(intent.getAction());
    }

    public void unregisterSelf() {
        // getAndSet flips the flag and tests its old value in one step, so of two racing calls
        // only one reaches unregisterReceiver.
        if(!mIsRegistered.getAndSet(false)){
            return;
        }
        mContext.unregisterReceiver(this);
    }


    public void registerSelf() {
        if(mIsRegistered.getAndSet(true)){
            return;
        }
        IntentFilter filter = new IntentFilter();
        Arrays.stream(mActions).forEach(filter::addAction);
        mContext.registerReceiver(this, filter);
    }
}
