/*
 * Defines the Binder callback contract that delivers PTZF motion data and PTZ position updates to
 * a listener, with the marshalling for both sides of the process boundary. Stub.asInterface turns
 * an IBinder into either the local implementation in the same process or a Proxy that writes each
 * argument into a Parcel and sends it one-way. Stub.onTransact reads the Parcel back in the same
 * order and dispatches to the concrete subclass. Default does nothing, and a fallback set once
 * through setDefaultImpl handles calls whose transact returns false.
 */
package com.garnelix.service.ptzfservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.garnelix.service.models.ptzf.PtzfData;
import com.garnelix.service.models.ptzf.PtzfInput;

public interface IPtzfServiceListener extends IInterface {
    void onUpdate(PtzfData motion) throws RemoteException;

    void onPtzPositionUpdate(PtzfInput ptzPosition) throws RemoteException;

    public static abstract class Stub extends Binder implements IPtzfServiceListener {
        /**
         * Transaction codes must match between the Proxy's transact calls and the switch in
         * onTransact; changing only one side sends an update to the wrong callback.
         */
        static final int TRANSACTION_onPtzPositionUpdate = 2;
        static final int TRANSACTION_onUpdate = 1;
        /**
         * The Proxy writes this as the interface token and the Stub checks it with
         * enforceInterface, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.garnelix.service.ptzfservice.IPtzfServiceListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPtzfServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface finds an object only when the binder belongs to a Stub in this
            // process; calls then go straight to it with no parceling.
            if (iin == null || !(iin instanceof IPtzfServiceListener)) {
                return new Proxy(obj);
            }
            return (IPtzfServiceListener) iin;
        }

        public static boolean setDefaultImpl(IPtzfServiceListener impl) {
            // Only the first non-null implementation is kept; later calls return false and leave
            // it unchanged.
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public static IPtzfServiceListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        data.enforceInterface(DESCRIPTOR);
                        // The leading int is the Proxy's presence flag: 0 means the sender passed
                        // null, anything else means a PtzfData follows in the parcel.
                        onUpdate(0 != data.readInt() ? PtzfData.CREATOR.createFromParcel(data) : null);
                        return true;
                    case 2:
                        data.enforceInterface(DESCRIPTOR);
                        onPtzPositionUpdate(0 != data.readInt() ? PtzfInput.CREATOR.createFromParcel(data) : null);
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // This reserved code asks which interface the binder implements, so the descriptor
                // is written back into the reply.
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class Proxy implements IPtzfServiceListener {
            public static IPtzfServiceListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.garnelix.service.ptzfservice.IPtzfServiceListener
            public void onUpdate(PtzfData motion) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Writing 1 or 0 before the object lets the Stub rebuild null arguments; the
                    // flag must come before the object's fields.
                    if (motion != null) {
                        _data.writeInt(1);
                        motion.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flag 1 makes the call one-way, so no reply parcel is passed and this thread
                    // does not wait for the listener; the default implementation runs only when
                    // transact returns false.
                    boolean _status = this.mRemote.transact(1, _data, null, 1);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onUpdate(motion);
                    }
                } finally {
                    // The parcel goes back to the pool even when writing or transact throws.
                    _data.recycle();
                }
            }

            @Override // com.garnelix.service.ptzfservice.IPtzfServiceListener
            public void onPtzPositionUpdate(PtzfInput ptzPosition) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (ptzPosition != null) {
                        _data.writeInt(1);
                        ptzPosition.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.mRemote.transact(2, _data, null, 1);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onPtzPositionUpdate(ptzPosition);
                    }
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op listener whose asBinder returns null, so it has no Binder object to send across
     * processes.
     */
    public static class Default implements IPtzfServiceListener {
        @Override // com.garnelix.service.ptzfservice.IPtzfServiceListener
        public void onUpdate(PtzfData motion) throws RemoteException {
        }

        @Override // com.garnelix.service.ptzfservice.IPtzfServiceListener
        public void onPtzPositionUpdate(PtzfInput ptzPosition) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
