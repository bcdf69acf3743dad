package com.garnelix.service.baseservice.binder;

import android.os.IInterface;

import com.garnelix.service.baseservice.IBaseService;

/**
 * Describes creation of Binder 2 components responsible for boundary connection between client and broker app.
 *
 * @param <T> {@link IInterface} that is available for the client to use.
 */
public interface IBinderFactory<T extends IInterface> {

    /**
     * Binder responsible for passive services, that is base of the hierarchy.
     *
     * @return {@link IBaseService}
     */
    IBaseService createBaseBinder();

    /**
     * Main binder corresponding to active services, extending base.
     *
     * @return {@link T}
     */
    T createMainBinder();
}
