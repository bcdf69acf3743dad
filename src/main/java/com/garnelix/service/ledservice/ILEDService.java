/*
 * Binder IPC contract for an LED service with three calls: set a predefined light, set a custom
 * colour with a flashing duration and a breathing flag, and unset a light. Stub is the receiving
 * side: onTransact checks the interface token, reads arguments in the same order Proxy wrote them
 * and calls the subclass. Proxy is the calling side that asInterface returns for remote binders.
 * Each call waits for the reply and rethrows any exception the service wrote. Default does
 * nothing.
 */
package com.garnelix.service.ledservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.garnelix.service.models.led.LedLightId;

public interface ILEDService extends IInterface {
    public void setLight(LedLightId ledLightId) throws RemoteException;

    public void setCustomLight(int HSBColor, int flashingDuration, boolean isBreathing) throws RemoteException;

    public void unsetLight(LedLightId ledLightId) throws RemoteException;

    /**
     * Default implementation for ILEDService. Override the necessary methods.
     */
    public static class Default implements ILEDService {
        @Override
        public void setLight(LedLightId ledLightId) throws RemoteException {
        }

        @Override
        public void setCustomLight(int HSBColor, int flashingDuration, boolean isBreathing) throws RemoteException {
        }

        @Override
        public void unsetLight(LedLightId ledLightId) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements ILEDService {
        /**
         * Interface token written at the start of every request and checked by enforceInterface on
         * the receiving side; both ends must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.garnelix.service.ledservice.ILEDService";

        /**
         * Transaction codes run consecutively from FIRST_CALL_TRANSACTION. Proxy and onTransact
         * must agree on them, so reordering the calls breaks existing clients.
         */
        static final int TRANSACTION_setLight = android.os.IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_setCustomLight = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_unsetLight = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object within the
            // same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.garnelix.service.ledservice.ILEDService
         * interface, generating a proxy if needed.
         */
        public static ILEDService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from the same process yields the Stub itself, so calls go direct. A remote
            // binder yields null here and is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ILEDService))) {
                return ((ILEDService) iin);
            }
            return new ILEDService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Only the first non-null implementation is kept; later calls return false and leave it
         * unchanged.
         */
        public static boolean setDefaultImpl(ILEDService impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ILEDService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the framework's descriptor query without reading data.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_setLight: {
                    data.enforceInterface(descriptor);
                    LedLightId _arg0;
                    // A leading int marks whether a LedLightId follows; 0 decodes to null,
                    // matching Proxy writing 0 for a null argument.
                    if ((0 != data.readInt())) {
                        _arg0 = LedLightId.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.setLight(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setCustomLight: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _arg2;
                    // Booleans travel as ints; any nonzero value reads as true.
                    _arg2 = (0 != data.readInt());
                    this.setCustomLight(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unsetLight: {
                    data.enforceInterface(descriptor);
                    LedLightId _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = LedLightId.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.unsetLight(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder, which handles the framework's built-in
                    // transactions and otherwise returns false.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ILEDService {
            /**
             * Shared by every Proxy in the process and set through Stub.setDefaultImpl.
             */
            public static ILEDService sDefaultImpl;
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
            public void setLight(LedLightId ledLightId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((ledLightId != null)) {
                        _data.writeInt(1);
                        ledLightId.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a blocking call that waits for the reply. A false result
                    // means the remote did not handle the code; then any default implementation is
                    // called instead and readException() is skipped.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setLight, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setLight(ledLightId);
                        return;
                    }
                    // Rethrows an exception the service side wrote into the reply; Stub writes no
                    // exception on success.
                    _reply.readException();
                } finally {
                    // Both parcels return to the pool on every path, including when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setCustomLight(int HSBColor, int flashingDuration, boolean isBreathing) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(HSBColor);
                    _data.writeInt(flashingDuration);
                    // Encodes the flag as 1 or 0 to match the int read on the Stub side.
                    _data.writeInt(((isBreathing) ? (1) : (0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCustomLight, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setCustomLight(HSBColor, flashingDuration, isBreathing);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unsetLight(LedLightId ledLightId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((ledLightId != null)) {
                        _data.writeInt(1);
                        ledLightId.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unsetLight, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().unsetLight(ledLightId);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
