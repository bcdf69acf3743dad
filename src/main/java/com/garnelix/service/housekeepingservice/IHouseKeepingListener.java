/*
 * Defines the six housekeeping callbacks and the Binder plumbing that carries them between
 * processes. Stub is the receiving side: asInterface returns the local object when the binder is
 * in the same process and otherwise wraps it in Proxy, and onTransact checks the interface token,
 * unpacks one argument and calls the matching method. Proxy is the sending side: it writes the
 * token and the argument, then transacts with FLAG_ONEWAY, so the sender does not wait for the
 * listener. Both sides must agree on the transaction codes and the argument layout. Default
 * supplies empty bodies for all six callbacks.
 */
package com.garnelix.service.housekeepingservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.garnelix.service.models.control.MeetingState;
import com.garnelix.service.models.housekeeping.PowerState;
import com.garnelix.service.models.housekeeping.SystemWakeUpReason;

public interface IHouseKeepingListener extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IHouseKeepingListener {

        /**
         * Token written by every Proxy call and checked by every Stub case. If the two sides
         * disagree on this string, enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.garnelix.service.housekeepingservice.IHouseKeepingListener";

        /**
         * The codes are consecutive from FIRST_CALL_TRANSACTION, so onSystemWakeUp is
         * FIRST_CALL_TRANSACTION + 3. Reordering them shifts the codes that existing senders use.
         */
        static final int TRANSACTION_onPowerStateChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onTapConnectionChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onTapPirStateChanged = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onSystemWakeUp = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onOqcOobToolTriggered = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onMeetingStateChanged = IBinder.FIRST_CALL_TRANSACTION + 5;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface find it,
            // so asInterface can skip the proxy within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.garnelix.service.housekeepingservice.IHouseKeepingListener interface,
         * generating a proxy if needed.
         */
        public static IHouseKeepingListener asInterface(IBinder obj) {
            // A null binder yields a null listener instead of a Proxy that wraps null.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the local object is returned, so calls are direct Java calls
            // with no parceling or one-way semantics.
            if (((iin != null) && (iin instanceof IHouseKeepingListener))) {
                return ((IHouseKeepingListener) iin);
            }
            // Any binder without a matching local interface is treated as remote and wrapped, and
            // each callback becomes a transaction.
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers Binder's standard descriptor query, so a peer can learn which interface
                // this object serves.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onPowerStateChanged: {
                    // Checks the token written by writeInterfaceToken. Parcel.enforceInterface
                    // throws SecurityException on a mismatch, so the callback is not invoked.
                    data.enforceInterface(DESCRIPTOR);
                    com.garnelix.service.models.housekeeping.PowerState _arg0;
                    // The leading int is a presence flag written by the Proxy. 0 means the sender
                    // passed null; any other value means a parcelable follows and is rebuilt
                    // through its CREATOR.
                    if ((0 != data.readInt())) {
                        _arg0 = com.garnelix.service.models.housekeeping.PowerState.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onPowerStateChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onTapConnectionChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // Booleans travel as ints. The Proxy writes 1 or 0, and any nonzero value
                    // reads back as true.
                    _arg0 = (0 != data.readInt());
                    this.onTapConnectionChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onTapPirStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    this.onTapPirStateChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onSystemWakeUp: {
                    data.enforceInterface(DESCRIPTOR);
                    com.garnelix.service.models.housekeeping.SystemWakeUpReason _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = com.garnelix.service.models.housekeeping.SystemWakeUpReason.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onSystemWakeUp(_arg0);
                    return true;
                }
                case TRANSACTION_onOqcOobToolTriggered: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    this.onOqcOobToolTriggered(_arg0);
                    return true;
                }
                case TRANSACTION_onMeetingStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    com.garnelix.service.models.control.MeetingState _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = com.garnelix.service.models.control.MeetingState.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onMeetingStateChanged(_arg0);
                    return true;
                }
            }
            // Codes not listed above fall through to Binder's own handling instead of being
            // dispatched here.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHouseKeepingListener {

            /**
             * Fallback target used by every Proxy method when transact returns false. It is set at
             * most once through setDefaultImpl.
             */
            public static IHouseKeepingListener sDefaultImpl;

            /**
             * Binder of the remote listener. Every callback is sent through it, and asBinder
             * returns it.
             */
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

            /**
             * Notify listeners about power State changed.
             *
             * @param powerState Power State.
             */
            @Override
            public void onPowerStateChanged(PowerState powerState) throws RemoteException {
                // The parcel comes from Parcel's pool. Recycling it in finally returns it on every
                // path, including a thrown RemoteException and the early return to the default
                // implementation.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the presence flag that onTransact reads before deciding whether to
                    // unparcel a PowerState. Writing null as 0 lets a null state arrive as null.
                    if ((powerState != null)) {
                        _data.writeInt(1);
                        powerState.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY sends the call without a reply parcel and without waiting for
                    // the listener to finish. If transact returns false and a default
                    // implementation is set, the same call goes to that implementation instead.
                    boolean _status = mRemote.transact(TRANSACTION_onPowerStateChanged, _data, null,
                            IBinder.FLAG_ONEWAY);
                    if (!_status && IHouseKeepingListener.Stub.getDefaultImpl() != null) {
                        IHouseKeepingListener.Stub.getDefaultImpl().onPowerStateChanged(powerState);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Notify listeners about Tap connection state changes.
             *
             * @param isConnected if Tap is connected.
             */
            @Override
            public void onTapConnectionChanged(boolean isConnected) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean is encoded as 1 or 0 to match the nonzero test in onTransact.
                    _data.writeInt(isConnected ? 1 : 0);
                    boolean _status = mRemote.transact(TRANSACTION_onTapConnectionChanged, _data, null,
                            IBinder.FLAG_ONEWAY);
                    if (!_status && IHouseKeepingListener.Stub.getDefaultImpl() != null) {
                        IHouseKeepingListener.Stub.getDefaultImpl().onTapConnectionChanged(isConnected);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Notify listeners about the Tap PIR sensor changed.
             *
             * @param pirState if PIR is active or not.
             */
            @Override
            public void onTapPirStateChanged(boolean pirState) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pirState ? 1 : 0);
                    boolean _status = mRemote.transact(TRANSACTION_onTapPirStateChanged, _data, null,
                            IBinder.FLAG_ONEWAY);
                    if (!_status && IHouseKeepingListener.Stub.getDefaultImpl() != null) {
                        IHouseKeepingListener.Stub.getDefaultImpl().onTapPirStateChanged(pirState);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Notify listeners about a system wake up triggered.
             *
             * @param reason the trigger source.
             */
            @Override
            public void onSystemWakeUp(SystemWakeUpReason reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((reason != null)) {
                        _data.writeInt(1);
                        // The reason is written only after flag 1, which mirrors the read order in
                        // the TRANSACTION_onSystemWakeUp case. Changing the order on one side
                        // breaks decoding.
                        reason.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(TRANSACTION_onSystemWakeUp, _data, null,
                            IBinder.FLAG_ONEWAY);
                    if (!_status && IHouseKeepingListener.Stub.getDefaultImpl() != null) {
                        IHouseKeepingListener.Stub.getDefaultImpl().onSystemWakeUp(reason);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            /**
             * Notify listeners about Oqc Oob tool state triggered.
             *
             * @param state the trigger state.
             */
            @Override
            public void onOqcOobToolTriggered(boolean state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same 1-or-0 encoding as the other boolean callbacks.
                    _data.writeInt(state ? 1 : 0);
                    boolean _status = mRemote.transact(TRANSACTION_onOqcOobToolTriggered, _data, null,
                            IBinder.FLAG_ONEWAY);
                    if (!_status && IHouseKeepingListener.Stub.getDefaultImpl() != null) {
                        IHouseKeepingListener.Stub.getDefaultImpl().onOqcOobToolTriggered(state);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            /**
             * Notify meeting state changed.
             *
             * @param meetingState the meeting state.
             */
            @Override
            public void onMeetingStateChanged(MeetingState meetingState) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same presence-flag layout as the power-state call. The receiving case
                    // rebuilds the state through MeetingState.CREATOR only when the flag is
                    // nonzero.
                    if ((meetingState != null)) {
                        _data.writeInt(1);
                        meetingState.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(TRANSACTION_onMeetingStateChanged, _data, null,
                            IBinder.FLAG_ONEWAY);
                    if (!_status && IHouseKeepingListener.Stub.getDefaultImpl() != null) {
                        IHouseKeepingListener.Stub.getDefaultImpl().onMeetingStateChanged(meetingState);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Only the first non-null implementation is stored. For example, setDefaultImpl(a) returns
         * true, a later setDefaultImpl(b) returns false, and getDefaultImpl keeps returning a.
         * Passing null always returns false and changes nothing.
         */
        public static boolean setDefaultImpl(IHouseKeepingListener impl) {
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IHouseKeepingListener getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
    /**
     * Every callback is empty and asBinder returns null, so an instance is a plain object with no
     * Binder behind it.
     */
    class Default implements IHouseKeepingListener {
        @Override
        public void onPowerStateChanged(PowerState powerState) throws RemoteException {
        }

        @Override
        public void onTapConnectionChanged(boolean isConnected) throws RemoteException {
        }

        @Override
        public void onTapPirStateChanged(boolean pirState) throws RemoteException {
        }

        @Override
        public void onSystemWakeUp(SystemWakeUpReason reason) throws RemoteException {
        }

        @Override
        public void onOqcOobToolTriggered(boolean state) throws RemoteException {
        }

        @Override
        public void onMeetingStateChanged(MeetingState meetingState) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Notify listeners about power State changed.
     *
     * @param state Power State.
     */
    void onPowerStateChanged(PowerState state) throws RemoteException;

    /**
     * Notify listeners about Tap connection state changes.
     *
     * @param isConnected if Tap is connected.
     */
    void onTapConnectionChanged(boolean isConnected) throws RemoteException;

    /**
     * Notify listeners about the Tap PIR sensor changed.
     *
     * @param state if PIR is active or not.
     */
    void onTapPirStateChanged(boolean state) throws RemoteException;

    /**
     * Notify listeners about a system wake up triggered.
     *
     * @param reason the trigger source.
     */
    void onSystemWakeUp(SystemWakeUpReason reason) throws RemoteException;

    /**
     * Notify listeners about Oqc Oob tool state triggered.
     *
     * @param state the trigger state.
     */
    void onOqcOobToolTriggered(boolean state) throws RemoteException;

    /**
     * Notify meeting state changed.
     *
     * @param meetingState the meeting state.
     */
    void onMeetingStateChanged(MeetingState meetingState) throws RemoteException;
}
