/*
 * Defines a binder callback interface that carries USB device authorization changes and removals
 * across processes. Stub turns incoming transactions into calls on a local implementation, and
 * Proxy packs calls into parcels sent one-way to a remote binder. asInterface chooses between
 * them: an object in the same process is returned directly, and anything else is wrapped in a
 * Proxy. A process-wide fallback implementation can be set once, and Proxy uses it when a
 * transaction is not delivered.
 */
package com.garnelix.service.usbservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.garnelix.service.models.usb.LogiUsbDevice;

public interface ILogiUsbListener extends IInterface {
    void onAuthorizationChanged(LogiUsbDevice logiUsbDevice) throws RemoteException;

    void onDeviceRemoved(LogiUsbDevice logiUsbDevice) throws RemoteException;

    /**
     * Does nothing on each callback, and asBinder returns null, so this object has no binder to
     * pass to another process.
     */
    public static class Default implements ILogiUsbListener {
        @Override
        public void onAuthorizationChanged(LogiUsbDevice logiUsbDevice) throws RemoteException {
        }

        @Override
        public void onDeviceRemoved(LogiUsbDevice logiUsbDevice) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements ILogiUsbListener {
        /**
         * Every outgoing parcel starts with this token, and enforceInterface checks it on receipt,
         * so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.garnelix.service.usbservice.ILogiUsbListener";
        /**
         * Stub and Proxy share these transaction codes; changing one side without the other sends
         * calls to the wrong method or to the default case.
         */
        static final int TRANSACTION_onAuthorizationChanged = 1;
        static final int TRANSACTION_onDeviceRemoved = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILogiUsbListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder lives in this process, so calls go straight to
            // the object without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ILogiUsbListener)) {
                return new Proxy(obj);
            }
            return (ILogiUsbListener) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Reads back the presence flag that Proxy writes: 0 means the caller sent null,
                // and any other value means a LogiUsbDevice follows in the parcel. Nothing is
                // written to reply because the call is one-way.
                case TRANSACTION_onAuthorizationChanged:
                    data.enforceInterface(descriptor);
                    onAuthorizationChanged(0 != data.readInt() ? LogiUsbDevice.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_onDeviceRemoved:
                    data.enforceInterface(descriptor);
                    onDeviceRemoved(0 != data.readInt() ? LogiUsbDevice.CREATOR.createFromParcel(data) : null);
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ILogiUsbListener {
            /**
             * Static fallback target set through Stub.setDefaultImpl; one value serves every
             * Proxy.
             */
            public static ILogiUsbListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.garnelix.service.usbservice.ILogiUsbListener
            public void onAuthorizationChanged(LogiUsbDevice logiUsbDevice) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Writes 1 and then the device, or only 0 for null, to match the flag that
                    // Stub reads.
                    if (logiUsbDevice != null) {
                        _data.writeInt(1);
                        logiUsbDevice.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flag 1 is IBinder.FLAG_ONEWAY, so the call returns without waiting and no
                    // reply parcel is used. If transact reports failure and a default
                    // implementation is set, the call is handed to that implementation instead.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_onAuthorizationChanged, _data, null, 1);
                    if (_status || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onAuthorizationChanged(logiUsbDevice);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.garnelix.service.usbservice.ILogiUsbListener
            public void onDeviceRemoved(LogiUsbDevice logiUsbDevice) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (logiUsbDevice != null) {
                        _data.writeInt(1);
                        logiUsbDevice.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Uses the same one-way send and fallback as onAuthorizationChanged, with the
                    // device-removed code.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_onDeviceRemoved, _data, null, 1);
                    if (_status || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onDeviceRemoved(logiUsbDevice);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Accepts only the first non-null implementation; later calls return false and leave the
         * stored one unchanged.
         */
        public static boolean setDefaultImpl(ILogiUsbListener impl) {
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public static ILogiUsbListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
