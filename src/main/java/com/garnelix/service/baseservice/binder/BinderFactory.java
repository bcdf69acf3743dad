/*
 * Finds both binders by name in Android's ServiceManager. The base service is registered under the
 * service class's package plus ".IBaseService", and the main service under the class's full name,
 * which the supplied function turns into T. For example, com.x.Foo gives "com.x.IBaseService" and
 * "com.x.Foo".
 */
package com.garnelix.service.baseservice.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.ServiceManager;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;

import java.util.function.Function;

public class BinderFactory<T extends IInterface> implements IBinderFactory<T> {
    private final Class<?> mServiceClass;
    private final Function<IBinder, T> mMainBinderCreator;

    public BinderFactory(Class<?> serviceClass, Function<IBinder, T> binderCreator) {
        mServiceClass = serviceClass;
        mMainBinderCreator = binderCreator;
    }

    @Override
    public IBaseService createBaseBinder() {
        // Retrieve IBaseService interface, base service always provides interface, using staticName
        return IBaseService.Stub.asInterface(ServiceManager.getService(BaseServiceManager.getBaseServiceName(mServiceClass, IBaseService.class)));
    }

    /**
     * getService returns null for an unregistered name, and the creator function receives that
     * null; BinderConnection treats a null result as a failed attempt.
     */
    @Override
    public T createMainBinder() {
        // Retrieve Main Service interface, subclass knows the concrete service it uses, using classFullName
        return mMainBinderCreator.apply(ServiceManager.getService(mServiceClass.getName()));
    }

    public static <T extends IInterface> BinderFactory<T> create(Class<?> clazz, Function<IBinder, T> call) {
        return new BinderFactory<>(clazz, call);
    }

}
