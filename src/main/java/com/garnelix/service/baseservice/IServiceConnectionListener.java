package com.garnelix.service.baseservice;

/**
 * Both callbacks run on the shared reconnection handler thread.
 */
public interface IServiceConnectionListener {
    /**
     * Service communication is now possible
     */
    void onServiceConnected();

    /**
     * Service communication is not possible anymore,
     * used by subclass to inform users about disconnection
     */
    void onServiceDisconnected();
}
