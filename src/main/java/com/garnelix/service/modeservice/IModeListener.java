/*
 * Declares a cross-process listener for three notifications: a DeviceMode change, a USB connection
 * change and a USB stability change. Stub is the receiving side, a Binder whose onTransact checks
 * the interface token, reads the arguments back and calls the matching abstract method. Proxy is
 * the sending side, writing the token and arguments and transacting one-way so the caller never
 * waits. asInterface picks between the two, and a process-wide default set through setDefaultImpl
 * takes any call for which transact returns false.
 */
package com.garnelix.service.modeservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.garnelix.service.models.mode.DeviceMode;

public interface IModeListener extends IInterface {
    public void onModeChanged(DeviceMode mode) throws RemoteException;

    public void onUsbConnection(boolean isConnected) throws RemoteException;

    public void onUsbStableConnection(boolean isStable) throws RemoteException;

    public abstract static class Stub extends Binder implements IModeListener
    {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact, so both processes must use the identical string.
         */
        private static final String DESCRIPTOR = "com.garnelix.service.modeservice.IModeListener";
        private static class Proxy implements IModeListener {
            /**
             * Static, so one fallback is shared by every Proxy in the process; setDefaultImpl sets
             * it at most once.
             */
            public static IModeListener sDefaultImpl;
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
            public void onModeChanged(DeviceMode mode) throws RemoteException {
                // Taken from the Parcel pool and returned by recycle in finally, even when
                // transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A leading 1 or 0 marks whether a DeviceMode follows; onTransact reads this
                    // int first and only then unparcels a mode, so both sides must keep this
                    // order.
                    if (mode != null) {
                        _data.writeInt(1);
                        mode.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY with a null reply makes the call asynchronous, so nothing is
                    // read back and exceptions thrown by the receiver do not reach the caller.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onModeChanged, _data, null, IBinder.FLAG_ONEWAY);
                    // A false status falls back to the local default if one is set; otherwise the
                    // undelivered call is dropped without an error.
                    if (!_status && IModeListener.Stub.getDefaultImpl() != null) {
                        IModeListener.Stub.getDefaultImpl().onModeChanged(mode);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onUsbConnection(boolean isConnected) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Booleans travel as 1 or 0, and the receiving side treats any non-zero int as
                    // true.
                    _data.writeInt(((isConnected) ? 1 :0));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onUsbConnection, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && IModeListener.Stub.getDefaultImpl() != null) {
                        IModeListener.Stub.getDefaultImpl().onUsbConnection(isConnected);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onUsbStableConnection(boolean isStable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((isStable) ? 1 :0));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onUsbStableConnection, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && IModeListener.Stub.getDefaultImpl() != null) {
                        IModeListener.Stub.getDefaultImpl().onUsbStableConnection(isStable);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION and are shared by Proxy and
         * onTransact; a process built with different values would dispatch calls to the wrong
         * method.
         */
        static final int TRANSACTION_onModeChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onUsbConnection = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onUsbStableConnection = IBinder.FIRST_CALL_TRANSACTION  + 2;

        /**
         * attachInterface records this object under DESCRIPTOR, which lets queryLocalInterface in
         * asInterface return it directly within the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder is local, and
         * otherwise a new Proxy wrapping the remote binder.
         */
        public static IModeListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface!=null)&&(iInterface instanceof IModeListener)) {
                return ((IModeListener)iInterface);
            }
            return new IModeListener.Stub.Proxy(binder);
        }

        /**
         * Accepts only the first non-null implementation and returns true; later or null arguments
         * return false and leave the existing one in place.
         */
        public static boolean setDefaultImpl(IModeListener impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IModeListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onModeChanged:{
                    // enforceInterface throws SecurityException when the caller's token differs
                    // from DESCRIPTOR, so such calls never reach onModeChanged.
                    data.enforceInterface(DESCRIPTOR);
                    DeviceMode mode;
                    if (0 !=  data.readInt()) {
                        mode = DeviceMode.CREATOR.createFromParcel(data);
                    } else {
                        mode = null;
                    }
                    onModeChanged(mode);
                    return true;
                }
                case TRANSACTION_onUsbConnection: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isConnected = (0 != data.readInt());
                    onUsbConnection(isConnected);
                    return true;
                }
                case TRANSACTION_onUsbStableConnection: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isStable = (0 != data.readInt());
                    onUsbStableConnection(isStable);
                    return true;
                }
            }

            // Codes this interface does not define fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * A no-op implementation whose asBinder returns null; it is one possible argument for
     * setDefaultImpl.
     */
    class Default implements IModeListener {
        @Override
        public void onModeChanged(DeviceMode mode) throws RemoteException {

        }

        @Override
        public void onUsbConnection(boolean isConnected) throws RemoteException {

        }

        @Override
        public void onUsbStableConnection(boolean isStable) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
