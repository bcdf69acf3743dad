/*
 * Keeps a local set of listeners and forwards only real changes to the subscribe or unsubscribe
 * callbacks, so a duplicate add or an unknown remove causes no remote call. syncListeners
 * resubscribes the whole set, for example after a reconnection. Every method is synchronized, so
 * the callbacks run under the lock.
 */
package com.garnelix.service.baseservice;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Manages listeners across binder boundaries. This is a wrapper that helps in avoiding reconnection nightmare.
 */
public class RemoteListenersManager<T> {
    private Consumer<T> mSubscribeConsumer;
    private Consumer<T> mUnsubscribeConsumer;
    private Set<T> mListeners;

    public RemoteListenersManager(Consumer<T> subscribeConsumer, Consumer<T> unsubscribeConsumer) {
        mSubscribeConsumer = subscribeConsumer;
        mUnsubscribeConsumer = unsubscribeConsumer;
        mListeners = new HashSet<>();
    }

    public synchronized void registerListener(T l) {
        if (mListeners.add(l)) {
            // Set.add returns false for a listener already present, which is what suppresses the
            // duplicate subscription.
            mSubscribeConsumer.accept(l);
        }
    }

    public synchronized void unregisterListener(T l) {
        if (mListeners.remove(l)) {
            mUnsubscribeConsumer.accept(l);
        }
    }

    public synchronized void syncListeners() {
        mListeners.forEach(mSubscribeConsumer);
    }
}
