/*
 * Binder interface for four audio callbacks: mute, call state, micpod connection and audio board
 * status. Stub is the receiving side: its onTransact checks the interface token, reads the
 * arguments from the Parcel and dispatches to the abstract methods. Proxy is the sending side: it
 * writes the token and arguments and sends each call with FLAG_ONEWAY, so it gets no reply.
 * Nullable parcelable arguments carry a leading int, 1 followed by the object or 0 alone, and both
 * sides must keep the same codes and the same field order. Default supplies no-op methods, and
 * setDefaultImpl sets a process-wide fallback that a Proxy uses when transact returns false.
 */
package com.garnelix.service.audioservice;

import com.garnelix.service.models.audio.AudioBoardStatus;
import com.garnelix.service.models.audio.CallState;

/**
 * Interface to be used by users that need to get some Audio events.
 */
public interface IAudioServiceListener extends android.os.IInterface {
    /** Default implementation for IAudioServiceListener. */
    class Default implements IAudioServiceListener {
        /**
         * Every callback in Default is a no-op, and asBinder returns null, so a Default is not
         * backed by any binder.
         */
        @Override public void onMuteChanged(boolean mute) throws android.os.RemoteException {}
        @Override public void onCallStateChanged(CallState callState) throws android.os.RemoteException {}
        @Override public void onMicpodConnectionChanged(boolean connected) throws android.os.RemoteException {}
        @Override public void onAudioBoardStatusChanged(AudioBoardStatus status) throws android.os.RemoteException {}
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends android.os.Binder implements IAudioServiceListener {
        /**
         * The interface token: Proxy writes it into each call and enforceInterface checks it, so
         * the two sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.garnelix.service.audioservice.IAudioServiceListener";
        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Attaching makes queryLocalInterface return this stub for callers in the same
            // process, so asInterface hands them the object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IAudioServiceListener interface, generating
         * a proxy if needed.
         */
        public static IAudioServiceListener asInterface(android.os.IBinder obj) {
            // A null binder yields null instead of a Proxy.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the attached stub only for a local binder. For a binder
            // from another process it gives null, and the binder is wrapped in a new Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAudioServiceListener))) {
                return ((IAudioServiceListener) iin);
            }
            return new IAudioServiceListener.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * The codes are offsets 0 to 3 from FIRST_CALL_TRANSACTION. Sender and receiver must agree
         * on them, since renumbering changes which callback a code reaches.
         */
        static final int TRANSACTION_onMuteChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onCallStateChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onMicpodConnectionChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onAudioBoardStatusChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers a descriptor query by writing the descriptor into reply, without any
                // token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onMuteChanged: {
                    // Rejects a Parcel whose leading token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(descriptor);
                    boolean _arg0;
                    // The boolean travels as an int, and any nonzero value reads as true, which
                    // matches Proxy writing 1 or 0.
                    _arg0 = (0 != data.readInt());
                    this.onMuteChanged(_arg0);
                    // Returns true without writing to reply, since the sender asked for no reply.
                    return true;
                }
                case TRANSACTION_onCallStateChanged: {
                    data.enforceInterface(descriptor);
                    CallState _arg0;
                    // Presence flag: 0 gives a null CallState; otherwise CallState.CREATOR reads
                    // the object that follows.
                    if ((0 != data.readInt())) {
                        _arg0 = CallState.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onCallStateChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onMicpodConnectionChanged: {
                    data.enforceInterface(descriptor);
                    boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    this.onMicpodConnectionChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onAudioBoardStatusChanged: {
                    data.enforceInterface(descriptor);
                    AudioBoardStatus _arg0;
                    // Same presence-flag scheme as the call state; 0 gives a null status.
                    if ((0 != data.readInt())) {
                        _arg0 = AudioBoardStatus.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onAudioBoardStatusChanged(_arg0);
                    return true;
                }
                default: {
                    // Any other code goes to Binder's own onTransact.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Wraps a binder from another process and turns each callback into a one-way transaction
         * on it.
         */
        private static class Proxy implements IAudioServiceListener {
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
            public void onMuteChanged(boolean mute) throws android.os.RemoteException {
                // The Parcel comes from Parcel.obtain() and is recycled in finally, even when
                // transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((mute) ? (1) : (0)));
                    // A null reply and FLAG_ONEWAY mean the call does not wait for the receiver.
                    // Only a false status sends the call to the default implementation, if one is
                    // set.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onMuteChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onMuteChanged(mute);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onCallStateChanged(CallState callState) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Example: a null callState writes only 0 after the token, and the receiving
                    // Stub then passes null to onCallStateChanged.
                    if ((callState != null)) {
                        _data.writeInt(1);
                        callState.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onCallStateChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onCallStateChanged(callState);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onMicpodConnectionChanged(boolean connected) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((connected) ? (1) : (0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onMicpodConnectionChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onMicpodConnectionChanged(connected);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onAudioBoardStatusChanged(AudioBoardStatus status) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((status != null)) {
                        _data.writeInt(1);
                        status.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // transact is called with no reply Parcel, so nothing comes back from the
                    // receiver.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onAudioBoardStatusChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onAudioBoardStatusChanged(status);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Static, so one fallback is shared by every Proxy in the process; it is set through
             * setDefaultImpl.
             */
            public static IAudioServiceListener sDefaultImpl;
        }

        /**
         * Returns true only when impl was stored. Example: setting A returns true, then setting B
         * returns false and A stays; a null impl returns false and changes nothing.
         */
        public static boolean setDefaultImpl(IAudioServiceListener impl) {
            // Only the first non-null implementation is kept
            if (Proxy.sDefaultImpl != null) {
                return false;
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns null until setDefaultImpl has stored an implementation.
         */
        public static IAudioServiceListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Notifies that a mute event arrived.
     * @param mute true if mute is active, false otherwise.
     */
    public void onMuteChanged(boolean mute) throws android.os.RemoteException;

    /**
     * Notifies that the call state changed.
     * @param callState the new call state.
     */
    public void onCallStateChanged(CallState callState) throws android.os.RemoteException;

    /**
     * Notifies that a mic pod connection event arrived.
     *
     * @param connected true if mic pod is connected, false if is disconnected.
     */
    public void onMicpodConnectionChanged(boolean connected) throws android.os.RemoteException;

    /**
     * Notifies the state of the audio board.
     *
     * @param status the audio board status.
     */
    public void onAudioBoardStatusChanged(AudioBoardStatus status) throws android.os.RemoteException;
}
