/*
 * Defines a Binder callback interface with three one-way notifications: mode changed, preset saved
 * and home button pressed. Stub is the receiving side: it decodes each incoming transaction and
 * calls the matching method on the local object. Proxy is the sending side: it writes arguments
 * into a Parcel and transacts without waiting for a reply. asInterface chooses between a local
 * object and a Proxy, and a static default implementation can take calls the Binder refuses.
 * Default is a do-nothing implementation.
 */
package com.garnelix.service.remoteservice;

public interface IRemoteListener extends android.os.IInterface {
    void onModeChanged(com.garnelix.service.models.remote.RemoteMode deviceMode) throws android.os.RemoteException;

    void onPresetSaved(com.garnelix.service.models.remote.PresetType presetType) throws android.os.RemoteException;

    void onHomeButtonPressed() throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IRemoteListener {
        /**
         * Every proxy call writes this as the interface token, and every incoming call checks it
         * with enforceInterface, so both processes must use the same string or calls are rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.garnelix.service.remoteservice.IRemoteListener";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order. Sender and receiver
         * must agree on them, so reordering or inserting methods changes which handler a code
         * reaches.
         */
        static final int TRANSACTION_onModeChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_onPresetSaved = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_onHomeButtonPressed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in this process that implements the interface is
         * returned as is, with no parceling. Anything else is wrapped in a Proxy that sends calls
         * over Binder.
         */
        public static IRemoteListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteListener))) {
                return ((com.garnelix.service.remoteservice.IRemoteListener) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the standard interface query with the descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onModeChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    com.garnelix.service.models.remote.RemoteMode _arg0;
                    // A leading int marks a nullable argument: 0 means null, and anything else
                    // means a parcelable follows, read with the type's CREATOR. This mirrors the 1
                    // or 0 the Proxy writes.
                    if ((0 != data.readInt())) {
                        _arg0 = com.garnelix.service.models.remote.RemoteMode.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // No reply is written because calls arrive one-way; returning true marks the
                    // code as handled.
                    this.onModeChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onPresetSaved: {
                    data.enforceInterface(DESCRIPTOR);
                    com.garnelix.service.models.remote.PresetType _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = com.garnelix.service.models.remote.PresetType.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onPresetSaved(_arg0);
                    return true;
                }
                case TRANSACTION_onHomeButtonPressed: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onHomeButtonPressed();
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IRemoteListener {
            /**
             * Fallback used when transact returns false. It is static, so one instance serves all
             * proxies, and setDefaultImpl sets it at most once.
             */
            public static IRemoteListener sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onModeChanged(com.garnelix.service.models.remote.RemoteMode deviceMode) throws android.os.RemoteException {
                final android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((deviceMode != null)) {
                        _data.writeInt(1);
                        deviceMode.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY with a null reply parcel returns without waiting for the
                    // listener, so exceptions thrown on the listener side are not reported back
                    // here.
                    final boolean _status = mRemote.transact(TRANSACTION_onModeChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    // On a false status, the same call is replayed on the default implementation
                    // if one is set.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onModeChanged(deviceMode);
                    }
                } finally {
                    // Recycled in finally so the parcel goes back to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onPresetSaved(com.garnelix.service.models.remote.PresetType presetType) throws android.os.RemoteException {
                final android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((presetType != null)) {
                        _data.writeInt(1);
                        presetType.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    final boolean _status = mRemote.transact(TRANSACTION_onPresetSaved, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPresetSaved(presetType);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onHomeButtonPressed() throws android.os.RemoteException {
                final android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    final boolean _status = mRemote.transact(TRANSACTION_onHomeButtonPressed, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onHomeButtonPressed();
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Only the first non-null implementation is accepted. Later calls, and calls with null,
         * return false and keep the existing one.
         */
        public static boolean setDefaultImpl(IRemoteListener impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                com.garnelix.service.remoteservice.IRemoteListener.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IRemoteListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Every callback does nothing, and asBinder returns null, so this object is tied to no Binder.
     */
    class Default implements IRemoteListener {
        @Override
        public void onModeChanged(com.garnelix.service.models.remote.RemoteMode deviceMode) throws android.os.RemoteException {

        }

        @Override
        public void onPresetSaved(com.garnelix.service.models.remote.PresetType presetType) throws android.os.RemoteException {

        }

        @Override
        public void onHomeButtonPressed() throws android.os.RemoteException {

        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
