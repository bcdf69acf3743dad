/*
 * Defines a Binder callback with a single onResult that carries a SystemServiceResultCode and a
 * service name across processes. asInterface returns the local object when the binder is in the
 * same process, and otherwise wraps the binder in Proxy. Proxy writes the interface token, then a
 * presence flag followed by the code when it is non-null, then the name. Stub.onTransact reads
 * these back in that same order before calling onResult, so both sides must change together.
 * Default is an empty implementation.
 */
package com.garnelix.service.systemservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.garnelix.service.models.control.SystemServiceResultCode;

public interface ISystemServiceResultListener extends IInterface {

    abstract class Stub extends Binder implements ISystemServiceResultListener {

        private static final String DESCRIPTOR =
                "com.garnelix.service.systemservice.ISystemServiceResultListener";
        /**
         * The same code is passed by Proxy to transact and matched in the onTransact switch, so
         * the two must agree.
         */
        static final int TRANSACTION_onResult = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISystemServiceResultListener asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local match is returned directly, so calls in the same process skip parcelling
            // altogether.
            if (((iin != null) && (iin instanceof ISystemServiceResultListener))) {
                return (com.garnelix.service.systemservice.ISystemServiceResultListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag)
                throws RemoteException {
            switch (code) {
                // Answers a descriptor query by writing DESCRIPTOR into the reply, without calling
                // onResult.
                case 1598968902: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    // Rejects a parcel whose interface token does not match DESCRIPTOR before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    SystemServiceResultCode _arg0;
                    // A zero flag means the caller passed a null result code, so no parcelable
                    // follows and null reaches onResult.
                    if ((0 != data.readInt())) {
                        _arg0 = SystemServiceResultCode.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    String serviceName = data.readString();
                    this.onResult(_arg0, serviceName);

                    // Written after onResult returns, so the caller's readException sees success
                    // only once the callback has completed.
                    reply.writeNoException();
                    return true;
                }

            }
            // Codes not handled above go to Binder's own handling.
            return super.onTransact(code, data, reply, flag);
        }

        private static class Proxy implements ISystemServiceResultListener {

            /**
             * This is the fallback used when transact returns false; it is set at most once,
             * through setDefaultImpl.
             */
            public static ISystemServiceResultListener sDefaultImpl;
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
            public void onResult(SystemServiceResultCode code, String serviceName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((code != null)) {
                        _data.writeInt(1);
                        code.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(serviceName);
                    boolean _status = mRemote.transact(TRANSACTION_onResult, _data, _reply, 0);
                    // When transact reports failure and a default is registered, the call goes to
                    // that default and the reply is never read.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onResult(code, serviceName);
                        return;
                    }
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool on every path, including the early return
                    // to the default.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static ISystemServiceResultListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(ISystemServiceResultListener impl) {
            // Only the first non-null implementation is kept; later calls return false and leave
            // it unchanged.
            if ((Proxy.sDefaultImpl == null) && (impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

    }

    public void onResult(SystemServiceResultCode resultCode, String serviceName) throws RemoteException;

    /**
     * Default inner class for implementation of ISystemServiceResultListener interface
     */
    class Default implements ISystemServiceResultListener {

        @Override
        public void onResult(SystemServiceResultCode resultCode, String serviceName) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}
