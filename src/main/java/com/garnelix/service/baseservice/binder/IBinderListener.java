/*
 * Receives BinderConnection's bound and unbound events, delivered on its connection handler
 * thread.
 */
package com.garnelix.service.baseservice.binder;

public interface IBinderListener {
    void onBound();

    void onUnbound();
}
