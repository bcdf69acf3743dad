/*
 * Defines the callbacks that report firmware-update progress to a listener, possibly in another
 * process, together with the Binder plumbing that carries them. A holder of an IBinder turns it
 * into a listener with Stub.asInterface. In the same process that returns the Stub object itself;
 * otherwise it returns a Proxy that flattens each call's arguments into a Parcel and sends it
 * one-way. On the receiving side, Stub.onTransact reads the Parcel back in the same order and
 * invokes the matching method on the concrete subclass. Proxy and Stub must agree on the
 * transaction codes, the interface token and the field order of every call.
 */
package com.garnelix.service.fwupdate;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.garnelix.service.models.update.FWUpdateFlow;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.UpdateState;

import java.util.List;

/**
 * Proxy sends every method one-way, so an exception thrown inside a remote listener does not come
 * back to the caller. A RemoteException here comes from the transport.
 */
public interface IFWUpdateListener extends android.os.IInterface {
    /**
     * updateJobs travels through writeList and readArrayList, so each element must be a value
     * Parcel can write. Across processes the listener receives a newly built list. In the same
     * process no Parcel is involved, and the listener gets the caller's own list.
     */
    public void onUpdateStarted(FWUpdateFlow flow, List updateJobs)
            throws RemoteException;

    /**
     * idx, progress and totalProgress pass through unchanged as int, float and int. No range is
     * enforced on them anywhere in this code.
     */
    public void onUpdateProgress(FWUpdateFlow flow, int idx, UpdateState state, float progress, int totalProgress)
            throws RemoteException;

    public void onUpdateFinished(FWUpdateFlow flow, List updateJobs)
            throws RemoteException;

    public void onStateUpdate(FWUpdateFlow flow, FWUpdateGlobalState state)
            throws RemoteException;

    public void onDownloadProgress(FWUpdateFlow flow, float progress)
            throws RemoteException;

    /**
     * Default implementation for IFWUpdateListener.
     */
    public static class Default implements IFWUpdateListener {
        /**
         * Ignores every callback, so it can serve as a fallback for Stub.setDefaultImpl or as a
         * base that overrides only some events.
         */
        public void onUpdateStarted(FWUpdateFlow flow, List updateJobs)
                throws RemoteException {
        }

        public void onUpdateProgress(FWUpdateFlow flow, int idx, UpdateState state, float progress, int totalProgress)
                throws RemoteException {
        }

        public void onUpdateFinished(FWUpdateFlow flow, List updateJobs)
                throws RemoteException {
        }

        public void onStateUpdate(FWUpdateFlow flow, FWUpdateGlobalState state)
                throws RemoteException {
        }

        public void onDownloadProgress(FWUpdateFlow flow, float progress)
                throws RemoteException {
        }

        /**
         * Returns null, so a Default instance has no Binder of its own and cannot itself be handed
         * to another process.
         */
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IFWUpdateListener {
        /**
         * Written first in every outgoing call and checked by enforceInterface on receipt.
         * attachInterface and queryLocalInterface also match on it, so both sides must use the
         * same string.
         */
        private static final String DESCRIPTOR =
                "com.garnelix.service.fwupdate.IFWUpdateListener";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on it returns the
            // object itself, which lets asInterface skip the Proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.garnelix.service.fwupdate.IFWUpdateListener interface,
         * generating a proxy if needed.
         */
        public static com.garnelix.service.fwupdate.IFWUpdateListener asInterface(android.os.IBinder obj) {
            // A null binder yields a null listener rather than an exception.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            // A local match is returned as is, so same-process calls are plain method calls with
            // no Parcel.
            if (((iin != null) && (iin instanceof com.garnelix.service.fwupdate.IFWUpdateListener))) {
                return ((com.garnelix.service.fwupdate.IFWUpdateListener) iin);
            }
            // Otherwise the binder lives in another process, and every call goes through a new
            // Proxy wrapping it.
            return new com.garnelix.service.fwupdate.IFWUpdateListener.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * The code selects the method, and each argument is read in exactly the order Proxy wrote
         * it. Returns true for the five callback codes and for the descriptor query. Any other
         * code is left to Binder.onTransact.
         */
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // This is the only case that writes to reply, since all five callbacks are one-way
                // and carry no reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onUpdateStarted: {
                    // Throws SecurityException if the leading token is not DESCRIPTOR, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    FWUpdateFlow _arg0;
                    // A leading int marks whether a Parcelable follows: 0 means the sender passed
                    // null, and anything else means the object's fields come next. For example, a
                    // null flow is sent as just 0, so the next read is already the list.
                    if ((0 != data.readInt())) {
                        _arg0 = FWUpdateFlow.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    List _arg1;
                    // The stub's class loader is handed to readArrayList so that list elements of
                    // this app's Parcelable classes can be rebuilt.
                    ClassLoader cl = (ClassLoader) this.getClass().getClassLoader();
                    _arg1 = data.readArrayList(cl);
                    this.onUpdateStarted(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onUpdateProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    FWUpdateFlow _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = FWUpdateFlow.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1;
                    // For onUpdateProgress(flow, 3, null, 0.5f, 40), the Parcel holds token, 1,
                    // flow's fields, 3, 0, 0.5, 40. The reads below consume these in that
                    // sequence, leaving _arg2 null.
                    _arg1 = data.readInt();
                    UpdateState _arg2;
                    if ((0 != data.readInt())) {
                        _arg2 = UpdateState.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    float _arg3;
                    _arg3 = data.readFloat();
                    int _arg4;
                    _arg4 = data.readInt();
                    this.onUpdateProgress(_arg0, _arg1, _arg2, _arg3, _arg4);
                    return true;
                }
                case TRANSACTION_onUpdateFinished: {
                    data.enforceInterface(DESCRIPTOR);
                    FWUpdateFlow _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = FWUpdateFlow.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    List _arg1;
                    ClassLoader cl = (ClassLoader) this.getClass().getClassLoader();
                    _arg1 = data.readArrayList(cl);
                    this.onUpdateFinished(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onStateUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    FWUpdateFlow _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = FWUpdateFlow.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    FWUpdateGlobalState _arg1;
                    if ((0 != data.readInt())) {
                        _arg1 = FWUpdateGlobalState.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.onStateUpdate(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onDownloadProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    FWUpdateFlow _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = FWUpdateFlow.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    float _arg1;
                    _arg1 = data.readFloat();
                    this.onDownloadProgress(_arg0, _arg1);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.garnelix.service.fwupdate.IFWUpdateListener {
            private android.os.IBinder mRemote;
            /**
             * Fallback listener shared by all proxies and used when a transaction is not handled.
             * It is set once through Stub.setDefaultImpl and read through Stub.getDefaultImpl.
             */
            public static com.garnelix.service.fwupdate.IFWUpdateListener sDefaultImpl;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onUpdateStarted(FWUpdateFlow flow, List updateJobs)
                    throws RemoteException {
                // Takes a Parcel from the platform pool; the finally block gives it back even when
                // writing or transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((flow != null)) {
                        _data.writeInt(1);
                        flow.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeList(updateJobs);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting for the
                    // listener to run, and no reply data comes back.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onUpdateStarted, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    // If transact returns false and a default listener is set, the same arguments
                    // go to that fallback instead. Otherwise nothing more happens.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onUpdateStarted(flow, updateJobs);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            public void onUpdateProgress(FWUpdateFlow flow, int idx, UpdateState state, float progress, int totalProgress)
                    throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((flow != null)) {
                        _data.writeInt(1);
                        flow.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(idx);
                    // Uses the same presence-flag scheme as flow, so a null state travels as a
                    // single 0.
                    if ((state != null)) {
                        _data.writeInt(1);
                        state.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeFloat(progress);
                    _data.writeInt(totalProgress);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onUpdateProgress, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onUpdateProgress(flow, idx, state, progress, totalProgress);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            public void onUpdateFinished(FWUpdateFlow flow, List updateJobs)
                    throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((flow != null)) {
                        _data.writeInt(1);
                        flow.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeList(updateJobs);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onUpdateFinished, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onUpdateFinished(flow, updateJobs);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            public void onStateUpdate(FWUpdateFlow flow, FWUpdateGlobalState state)
                    throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((flow != null)) {
                        _data.writeInt(1);
                        flow.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The second Parcelable gets its own presence flag, so flow and state may each
                    // be null independently.
                    if ((state != null)) {
                        _data.writeInt(1);
                        state.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onStateUpdate, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onStateUpdate(flow, state);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            public void onDownloadProgress(FWUpdateFlow flow, float progress)
                    throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((flow != null)) {
                        _data.writeInt(1);
                        flow.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeFloat(progress);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onDownloadProgress, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onDownloadProgress(flow, progress);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow method order. Proxy sends these values
         * and onTransact switches on them, so both sides must use identical numbering.
         */
        static final int TRANSACTION_onUpdateStarted = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onUpdateProgress = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onUpdateFinished = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onStateUpdate = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onDownloadProgress = (IBinder.FIRST_CALL_TRANSACTION + 4);

        /**
         * Sets the default implementation for an IFWUpdateListener interface.
         */
        public static boolean setDefaultImpl(com.garnelix.service.fwupdate.IFWUpdateListener impl) {
            // Accepts only the first non-null implementation. A later call, or a null argument,
            // leaves the stored one in place and returns false.
            if (((com.garnelix.service.fwupdate.IFWUpdateListener.Stub.Proxy.sDefaultImpl == null) && (impl != null))) {
                com.garnelix.service.fwupdate.IFWUpdateListener.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Get the default implementation for IFWUpdateListener.
         */
        public static com.garnelix.service.fwupdate.IFWUpdateListener getDefaultImpl() {
            // Returns null until setDefaultImpl has succeeded. Until then, unhandled transactions
            // are not forwarded anywhere.
            return com.garnelix.service.fwupdate.IFWUpdateListener.Stub.Proxy.sDefaultImpl;
        }
    }
}
