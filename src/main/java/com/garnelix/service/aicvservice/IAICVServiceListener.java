/*
 * Defines the callback interface through which the AICV service reports counter updates, mode
 * changes and recording completion, plus the binder plumbing that carries these calls between
 * processes. Stub is the receiving side: it reads each incoming transaction by code and calls the
 * matching method on the subclass. Proxy is the sending side: it writes the arguments into a
 * Parcel and sends a one-way transaction to the remote binder. asInterface chooses between the
 * local object and a Proxy. Default is a no-op implementation that can be installed as the
 * fallback for transactions that fail.
 */
package com.garnelix.service.aicvservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.garnelix.service.models.aicv.AICVExecutionMode;
import com.garnelix.service.models.aicv.AICVPersonCounterMode;

/**
 * Each method throws RemoteException because a caller may hold a Proxy, whose transact can fail.
 */
public interface IAICVServiceListener extends IInterface {
    void onPersonCounterModeChanged(AICVPersonCounterMode mode) throws RemoteException;

    void onPersonAverageCounterUpdated(int count) throws RemoteException;

    void onPersonInstantCounterUpdated(int count) throws RemoteException;

    void onExecutionModeChanged(AICVExecutionMode mode) throws RemoteException;

    void onVfRecordingCompleted(int status) throws RemoteException;

    /**
     * Subclass this to receive callbacks; the constructor ties the binder to DESCRIPTOR so local
     * lookups and incoming interface checks both match.
     */
    abstract class Stub extends Binder implements IAICVServiceListener {
        /**
         * Token that Proxy writes at the start of every outgoing Parcel and that enforceInterface
         * checks on receipt; both sides must use the same string or enforceInterface throws.
         */
        private static final String DESCRIPTOR = "com.garnelix.service.aicvservice.IAICVServiceListener";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION in method order, and sender and
         * receiver must agree on them, so inserting or reordering a method shifts the codes of
         * every method after it.
         */
        static final int TRANSACTION_onPersonCounterModeChanged = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onPersonAverageCounterUpdated = (IBinder.FIRST_CALL_TRANSACTION+1);
        static final int TRANSACTION_onPersonInstantCounterUpdated = (IBinder.FIRST_CALL_TRANSACTION+2);
        static final int TRANSACTION_onExecutionModeChanged = (IBinder.FIRST_CALL_TRANSACTION+3);
        static final int TRANSACTION_onVfRecordingCompleted = (IBinder.FIRST_CALL_TRANSACTION+4);

        public Stub() {
            // Registering this as the local interface lets queryLocalInterface in asInterface
            // return this object directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder lives in this process,
         * and otherwise a Proxy that forwards calls as transactions.
         */
        public static IAICVServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAICVServiceListener))) {
                return ((IAICVServiceListener) iin);
            }
            return new IAICVServiceListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // INTERFACE_TRANSACTION is the built-in descriptor query; replying with
                    // DESCRIPTOR lets a remote caller confirm which interface this binder
                    // implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onPersonCounterModeChanged: {
                    // Rejects a Parcel whose leading token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    AICVPersonCounterMode _arg0;
                    // A leading int marks a nullable Parcelable: 0 means null, any other value
                    // means the object follows. For example, onPersonCounterModeChanged(null) on
                    // the Proxy writes 0, and this branch then passes null.
                    if ((0 != data.readInt())) {
                        _arg0 = AICVPersonCounterMode.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // No reply is written because the Proxy sends these calls one-way with a null
                    // reply Parcel.
                    onPersonCounterModeChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onPersonAverageCounterUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    onPersonAverageCounterUpdated(_arg0);
                    return true;
                }
                case TRANSACTION_onPersonInstantCounterUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    onPersonInstantCounterUpdated(_arg0);
                    return true;
                }
                case TRANSACTION_onExecutionModeChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    AICVExecutionMode _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = AICVExecutionMode.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    onExecutionModeChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onVfRecordingCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    onVfRecordingCompleted(_arg0);
                    return true;
                }
                default: {
                    // Codes not listed here go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Sending side; holds the remote binder and turns each call into a transaction on it.
         */
        private static class Proxy implements IAICVServiceListener {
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
            public void onPersonCounterModeChanged(AICVPersonCounterMode mode) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, so the Parcel is returned
                // even if writing or transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((mode != null)) {
                        _data.writeInt(1);
                        mode.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // reply Parcel is passed and exceptions thrown by the listener do not come
                    // back here. When transact returns false, the call is given to the default
                    // implementation if one is set.
                    boolean _status = mRemote.transact(IAICVServiceListener.Stub.TRANSACTION_onPersonCounterModeChanged, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && IAICVServiceListener.Stub.getDefaultImpl() != null) {
                        IAICVServiceListener.Stub.getDefaultImpl().onPersonCounterModeChanged(mode);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onPersonAverageCounterUpdated(int count) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(count);
                    boolean _status = mRemote.transact(IAICVServiceListener.Stub.TRANSACTION_onPersonAverageCounterUpdated, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && IAICVServiceListener.Stub.getDefaultImpl() != null) {
                        IAICVServiceListener.Stub.getDefaultImpl().onPersonAverageCounterUpdated(count);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onPersonInstantCounterUpdated(int count) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(count);
                    boolean _status = mRemote.transact(IAICVServiceListener.Stub.TRANSACTION_onPersonInstantCounterUpdated, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && IAICVServiceListener.Stub.getDefaultImpl() != null) {
                        IAICVServiceListener.Stub.getDefaultImpl().onPersonInstantCounterUpdated(count);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onExecutionModeChanged(AICVExecutionMode mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((mode != null)) {
                        _data.writeInt(1);
                        mode.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(IAICVServiceListener.Stub.TRANSACTION_onExecutionModeChanged, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && IAICVServiceListener.Stub.getDefaultImpl() != null) {
                        IAICVServiceListener.Stub.getDefaultImpl().onExecutionModeChanged(mode);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onVfRecordingCompleted(int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    boolean _status = mRemote.transact(IAICVServiceListener.Stub.TRANSACTION_onVfRecordingCompleted, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && IAICVServiceListener.Stub.getDefaultImpl() != null) {
                        IAICVServiceListener.Stub.getDefaultImpl().onVfRecordingCompleted(status);
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Fallback shared by all proxies; stays null until setDefaultImpl stores a value.
             */
            public static IAICVServiceListener sDefaultImpl;
        }

        /**
         * Only the first non-null implementation is stored and gets true; any later call, or a
         * null argument, returns false and leaves the current value in place.
         */
        public static boolean setDefaultImpl(IAICVServiceListener impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IAICVServiceListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation whose asBinder returns null, so no binder backs it; passing it to
     * setDefaultImpl makes failed transactions do nothing.
     */
    class Default implements IAICVServiceListener {
        @Override
        public void onPersonCounterModeChanged(AICVPersonCounterMode mode) throws RemoteException {

        }

        @Override
        public void onPersonAverageCounterUpdated(int count) throws RemoteException {

        }

        @Override
        public void onPersonInstantCounterUpdated(int count) throws RemoteException {

        }

        @Override
        public void onExecutionModeChanged(AICVExecutionMode mode) throws RemoteException {

        }

        @Override
        public void onVfRecordingCompleted(int status) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
