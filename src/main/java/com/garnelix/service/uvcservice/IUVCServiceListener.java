/*
 * Defines a one-way callback contract for pushing UVC state, format, resolution and frame-rate
 * changes to a listener across Binder. A holder of an IBinder calls Stub.asInterface to get either
 * the in-process listener or a Proxy. The Proxy flattens each call into a Parcel, writing the
 * interface token and arguments, and sends it with a transaction code and FLAG_ONEWAY. The
 * receiving Stub.onTransact checks the token, rebuilds the arguments in the same order and invokes
 * the matching method, so codes and argument order must agree on both sides. A process-wide
 * default implementation can be registered once; it receives calls whose transaction returns
 * false.
 */
package com.garnelix.service.uvcservice;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.garnelix.service.models.uvc.UVCFormat;
import com.garnelix.service.models.uvc.UVCState;

public interface IUVCServiceListener extends android.os.IInterface {
    void onUVCStateUpdate(UVCState state) throws android.os.RemoteException;

    void onUVCFormatChanged(UVCFormat format) throws android.os.RemoteException;

    void onUVCResolutionChanged(int width, int height) throws android.os.RemoteException;

    void onUVCFPSChanged(int fps) throws android.os.RemoteException;

    /**
     * No-op listener whose methods ignore every update; asBinder returns null, so it has no Binder
     * object to hand across processes.
     */
    public static class Default implements IUVCServiceListener {
        @Override
        public void onUVCStateUpdate(UVCState state) throws android.os.RemoteException {
        }

        @Override
        public void onUVCFormatChanged(UVCFormat format) throws android.os.RemoteException {
        }

        @Override
        public void onUVCResolutionChanged(int width, int height) throws android.os.RemoteException {
        }

        @Override
        public void onUVCFPSChanged(int fps) throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * Base for a listener that lives in this process: subclasses supply the four callbacks, and
     * incoming transactions reach them through onTransact.
     */
    public static abstract class Stub extends android.os.Binder implements IUVCServiceListener {
        /**
         * Interface token that the Proxy writes first and enforceInterface checks; if the two
         * sides use different strings, the call fails instead of being dispatched.
         */
        private static final java.lang.String DESCRIPTOR = "com.garnelix.service.uvcservice.IUVCServiceListener";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order; renumbering breaks
         * calls from any peer that still uses the previous numbering.
         */
        static final int TRANSACTION_onUVCStateUpdate = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onUVCFormatChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onUVCResolutionChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onUVCFPSChanged = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // asInterface returns the object itself rather than a Proxy when caller and listener
            // share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.garnelix.service.uvcservice.IUVCServiceListener interface,
         * generating a proxy if needed.
         */
        public static IUVCServiceListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local match means the listener is in this process and is called directly;
            // otherwise every call is wrapped in a Proxy that marshals it over the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IUVCServiceListener))) {
                return ((IUVCServiceListener) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Descriptor query from the framework; it is the only case that writes to reply,
                // since every callback here is one-way.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onUVCStateUpdate: {
                    data.enforceInterface(descriptor);
                    com.garnelix.service.models.uvc.UVCState _arg0;
                    // The sender writes 1 before a non-null parcelable and 0 for null, so a 0
                    // marker delivers null to the callback without reading a UVCState.
                    if ((0 != data.readInt())) {
                        _arg0 = com.garnelix.service.models.uvc.UVCState.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onUVCStateUpdate(_arg0);
                    return true;
                }
                case TRANSACTION_onUVCFormatChanged: {
                    data.enforceInterface(descriptor);
                    com.garnelix.service.models.uvc.UVCFormat _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = com.garnelix.service.models.uvc.UVCFormat.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onUVCFormatChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onUVCResolutionChanged: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    // Width is read before height, matching the order the Proxy writes them;
                    // changing the order on only one side swaps the two values.
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onUVCResolutionChanged(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onUVCFPSChanged: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onUVCFPSChanged(_arg0);
                    return true;
                }
                // Codes not handled above fall through to Binder's own handling.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation that forwards each callback to the remote listener behind
         * mRemote.
         */
        private static class Proxy implements IUVCServiceListener {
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
            public void onUVCStateUpdate(com.garnelix.service.models.uvc.UVCState state) throws android.os.RemoteException {
                // Each call takes its own Parcel from the pool and returns it in finally, even
                // when transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((state != null)) {
                        _data.writeInt(1);
                        state.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the listener and with
                    // no reply parcel, so the receiver's exceptions do not come back here; a false
                    // status hands the same call to the registered default implementation instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onUVCStateUpdate, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onUVCStateUpdate(state);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onUVCFormatChanged(com.garnelix.service.models.uvc.UVCFormat format) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((format != null)) {
                        _data.writeInt(1);
                        format.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onUVCFormatChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onUVCFormatChanged(format);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onUVCResolutionChanged(int width, int height) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The write order must mirror the reads in onTransact: width, then height.
                    _data.writeInt(width);
                    _data.writeInt(height);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onUVCResolutionChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onUVCResolutionChanged(width, height);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onUVCFPSChanged(int fps) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(fps);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onUVCFPSChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onUVCFPSChanged(fps);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Fallback shared by every Proxy in the process; setDefaultImpl sets it at most once.
             */
            public static IUVCServiceListener sDefaultImpl;
        }

        /**
         * Only the first non-null implementation is kept: a later call, or a null argument,
         * returns false and leaves the current one in place.
         */
        public static boolean setDefaultImpl(IUVCServiceListener impl) {
            if ((Proxy.sDefaultImpl == null && impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IUVCServiceListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
