/*
 * Defines a Binder callback channel through which a service reports person counts, main stream
 * state, runtime errors and capture/recording outcomes to a listener. A receiving process
 * subclasses Stub, and onTransact unpacks each incoming Parcel and calls the matching callback. A
 * sending side calls asInterface on the listener's binder. It gets back the local object directly
 * when the binder lives in the same process, or a Proxy that writes the arguments into a Parcel
 * and sends a one-way transaction. Stub and Proxy share DESCRIPTOR and the TRANSACTION_ codes, so
 * both ends must agree on them.
 */
package com.garnelix.service.cvengineservice;

/**
 * Proxy sends every callback with FLAG_ONEWAY, so the sender does not wait for the listener to run
 * and no result is returned; implementations should not rely on the caller seeing their
 * exceptions.
 */
public interface ICVEngineServiceListener extends android.os.IInterface {
    void onPersonAverageCounterUpdated(int count) throws android.os.RemoteException;

    void onPersonInstantCounterUpdated(int count) throws android.os.RemoteException;

    /**
     * isStarted crosses the process boundary as an int, 1 for true and 0 for false, and is decoded
     * as true for any nonzero value.
     */
    void onMainStreamStateChanged(boolean isStarted) throws android.os.RemoteException;

    /**
     * message is written with Parcel.writeString, which also carries null, so implementations may
     * receive a null message.
     */
    void onRuntimeError(java.lang.String message) throws android.os.RemoteException;

    void onVfCaptureFailed() throws android.os.RemoteException;

    void onVfRecordingCompleted(int result) throws android.os.RemoteException;

    /**
     * Default implementation for ICVEngineServiceListener.
     */
    class Default implements ICVEngineServiceListener {
        @Override
        public void onPersonAverageCounterUpdated(int count) throws android.os.RemoteException {
        }

        @Override
        public void onPersonInstantCounterUpdated(int count) throws android.os.RemoteException {
        }

        @Override
        public void onMainStreamStateChanged(boolean isStarted) throws android.os.RemoteException {
        }

        @Override
        public void onRuntimeError(java.lang.String message) throws android.os.RemoteException {
        }

        @Override
        public void onVfCaptureFailed() throws android.os.RemoteException {
        }

        @Override
        public void onVfRecordingCompleted(int result) throws android.os.RemoteException {
        }

        /**
         * Default is a plain object with no Binder behind it, so it has no binder to hand out; it
         * is meant for in-process use such as the setDefaultImpl fallback.
         */
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends android.os.Binder implements ICVEngineServiceListener {
        /**
         * Interface token that Proxy writes at the start of every call and onTransact checks with
         * enforceInterface; it must be identical on both ends or each call is rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.garnelix.service.cvengineservice.ICVEngineServiceListener";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it, so callers in the same process get the object itself and skip
            // marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.garnelix.service.cvengineservice.ICVEngineServiceListener interface,
         * generating a proxy if needed.
         */
        public static ICVEngineServiceListener asInterface(android.os.IBinder obj) {
            // A null binder yields a null listener rather than a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            // Same-process case: the binder returns the Stub that attached itself in its
            // constructor, and calls go straight to it.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICVEngineServiceListener))) {
                return ((ICVEngineServiceListener) iin);
            }
            // Otherwise the binder belongs to another process, and a new Proxy is created for each
            // call to asInterface.
            return new ICVEngineServiceListener.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the standard descriptor query with DESCRIPTOR; no reply is written for
                // the callback codes because they arrive one-way.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onPersonAverageCounterUpdated: {
                    // Reads the token Proxy wrote first and throws a SecurityException if it does
                    // not match DESCRIPTOR, before any argument is read.
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onPersonAverageCounterUpdated(_arg0);
                    return true;
                }
                case TRANSACTION_onPersonInstantCounterUpdated: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onPersonInstantCounterUpdated(_arg0);
                    return true;
                }
                case TRANSACTION_onMainStreamStateChanged: {
                    data.enforceInterface(descriptor);
                    boolean _arg0;
                    // Reverses Proxy's 1/0 encoding: 0 gives false, any other int gives true.
                    _arg0 = (0 != data.readInt());
                    this.onMainStreamStateChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onRuntimeError: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onRuntimeError(_arg0);
                    return true;
                }
                // This callback carries no arguments; the Parcel holds only the interface token.
                case TRANSACTION_onVfCaptureFailed: {
                    data.enforceInterface(descriptor);
                    this.onVfCaptureFailed();
                    return true;
                }
                case TRANSACTION_onVfRecordingCompleted: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onVfRecordingCompleted(_arg0);
                    return true;
                }
                default: {
                    // Codes not listed here, such as other standard Binder transactions, are
                    // handled by the Binder base class.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Codes are numbered by declaration order from FIRST_CALL_TRANSACTION, e.g.
         * onVfRecordingCompleted is FIRST_CALL_TRANSACTION + 5; renumbering changes the wire
         * protocol, so sender and receiver must be built with the same numbering.
         */
        static final int TRANSACTION_onPersonAverageCounterUpdated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onPersonInstantCounterUpdated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onMainStreamStateChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onRuntimeError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onVfCaptureFailed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onVfRecordingCompleted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);

        /**
         * Sets the default implementation of this Binder interface.
         * Only the first non-null implementation is kept.
         */
        public static boolean setDefaultImpl(ICVEngineServiceListener impl) {
            // The default is kept only if none is set yet and impl is non-null; e.g. a second
            // call, or a call with null, returns false and leaves the stored default unchanged.
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Get the default implementation of this Binder interface.
         */
        public static ICVEngineServiceListener getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        private static class Proxy implements ICVEngineServiceListener {
            /**
             * Process-wide fallback shared by every Proxy instance, set once through
             * Stub.setDefaultImpl.
             */
            public static ICVEngineServiceListener sDefaultImpl;
            /**
             * Binder of the remote listener; all calls on this Proxy are sent through it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, so passing this Proxy on hands over the original
                // listener and not a new Binder.
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onPersonAverageCounterUpdated(int count) throws android.os.RemoteException {
                // Parcels come from a shared pool; the finally block returns this one even when
                // transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(count);
                    // The reply Parcel is null because one-way calls get no reply; the argument is
                    // written after the token in the same order onTransact reads it.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onPersonAverageCounterUpdated, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    // A false status means the transaction was not handled; in that case the call
                    // is delivered to the process-wide default, if one is set, instead of being
                    // dropped.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPersonAverageCounterUpdated(count);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onPersonInstantCounterUpdated(int count) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(count);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onPersonInstantCounterUpdated, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPersonInstantCounterUpdated(count);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onMainStreamStateChanged(boolean isStarted) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Booleans are sent as an int, 1 or 0, matching the decode in onTransact.
                    _data.writeInt(((isStarted) ? (1) : (0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onMainStreamStateChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onMainStreamStateChanged(isStarted);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onRuntimeError(java.lang.String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null, so a null message is sent as is.
                    _data.writeString(message);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onRuntimeError, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onRuntimeError(message);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onVfCaptureFailed() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is written, since this callback has no arguments.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onVfCaptureFailed, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onVfCaptureFailed();
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onVfRecordingCompleted(int result) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onVfRecordingCompleted, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onVfRecordingCompleted(result);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
