/*
 * Defines a Binder callback through which the service side tells a client that a reboot is
 * required or that all services must stop, together with its Stub and Proxy marshalling. The Proxy
 * writes the interface token and then each argument in a fixed order, and sends a one-way
 * transaction. Stub.onTransact reads the same order back and calls the implementation. Each
 * Parcelable argument is preceded by a 1/0 presence flag, so null arrives as null. Default is a
 * no-op implementation that can be installed with setDefaultImpl; proxies fall back to it only
 * when transact returns false.
 */
package com.garnelix.service.baseservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.garnelix.service.models.control.RebootReason;
import com.garnelix.service.models.control.ServicesStopReason;

public interface IBaseServiceListener extends IInterface {

    void onRebootRequired(RebootReason reason, boolean force, long postponeDelayMillis, long nonPostponeDelayMillis) throws RemoteException;

    void onStopAllServices(ServicesStopReason reason, ICompletionCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IBaseServiceListener {
        private static final String DESCRIPTOR = "com.garnelix.service.baseservice.IBaseServiceListener";
        /**
         * These codes identify the method inside each transaction, so proxy and stub must use the
         * same values.
         */
        static final int TRANSACTION_onRebootRequired = 1;

        static final int TRANSACTION_onStopAllServices = 2;

        public static IBaseServiceListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process, queryLocalInterface returns the Stub itself and calls skip
            // Parcel marshalling entirely. Otherwise the binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IBaseServiceListener))) {
                return ((IBaseServiceListener) iin);
            }
            return new IBaseServiceListener.Stub.Proxy(obj);
        }

        /**
         * This is the constructor that binds core of the IPC endpoint with the actual class callee code.
         * Compiler generates "asInterface" code that enforces using this proxy abstraction class whenever it is used.
         */
        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
            // this object locally.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IBaseServiceListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onRebootRequired(RebootReason reason, boolean force, long postponeDelayMillis, long nonPostponeDelayMillis) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // The token lets the receiving stub's enforceInterface reject parcels meant
                    // for a different interface.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((reason != null)) {
                        _data.writeInt(1);
                        reason.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The boolean travels as an int, 1 for true and 0 for false, and the stub
                    // reads any non-zero value as true.
                    _data.writeInt(((force) ? (1) : (0)));
                    _data.writeLong(postponeDelayMillis);
                    _data.writeLong(nonPostponeDelayMillis);
                    // FLAG_ONEWAY sends no reply parcel and does not wait for the listener.
                    // Exceptions thrown by the remote implementation never come back to this
                    // caller.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onRebootRequired, _data, null, IBinder.FLAG_ONEWAY);
                    // The default implementation is used only when transact reports failure and
                    // one has been installed; otherwise a false status is silently ignored.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onRebootRequired(reason, force, postponeDelayMillis, nonPostponeDelayMillis);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onStopAllServices(ServicesStopReason servicesStopReason, ICompletionCallback iCompletionCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((servicesStopReason != null)) {
                        _data.writeInt(1);
                        servicesStopReason.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Only the callback's binder is sent. A null callback becomes a null binder,
                    // which the stub's asInterface turns back into null.
                    _data.writeStrongBinder((((iCompletionCallback != null)) ? (iCompletionCallback.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onStopAllServices, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onStopAllServices(servicesStopReason, iCompletionCallback);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Static, so a single default implementation is shared by every proxy of this
             * interface.
             */
            public static IBaseServiceListener sDefaultImpl;

        }

        /**
         * One-time setter: it returns false and changes nothing if impl is null or a default is
         * already set. For example, a second call keeps the first implementation.
         */
        public static boolean setDefaultImpl(IBaseServiceListener impl) {
            if (((Stub.Proxy.sDefaultImpl == null) && (impl != null))) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Get the default implementation of this interface
         */
        public static IBaseServiceListener getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the standard descriptor query without needing an interface token.
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onRebootRequired: {
                    data.enforceInterface(descriptor);
                    RebootReason _arg0;
                    // A presence flag of 0 means the sender passed null, so no Parcelable body
                    // follows.
                    if ((0 != data.readInt())) {
                        _arg0 = RebootReason.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    long _arg2;
                    _arg2 = data.readLong();
                    long _arg3;
                    _arg3 = data.readLong();
                    // Nothing is written to reply, because callers send these transactions
                    // one-way.
                    this.onRebootRequired(_arg0, _arg1, _arg2, _arg3);
                    return true;
                }
                case TRANSACTION_onStopAllServices: {
                    data.enforceInterface(descriptor);
                    ServicesStopReason _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = ServicesStopReason.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    ICompletionCallback _arg1;
                    _arg1 = ICompletionCallback.Stub.asInterface(data.readStrongBinder());
                    this.onStopAllServices(_arg0, _arg1);
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

    }

    /**
     * No-op implementation; asBinder returns null because it is not backed by any binder.
     */
    class Default implements IBaseServiceListener {
        @Override
        public void onRebootRequired(RebootReason reason, boolean force, long postponeDelayMillis, long nonPostponeDelayMillis) throws RemoteException {
            //Callback not implemented here
        }

        @Override
        public void onStopAllServices(ServicesStopReason servicesStopReason, ICompletionCallback iCompletionCallback) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}
