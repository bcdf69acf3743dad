package logitech.hardware.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This is extended version of listener to get callbacks on {@link CameraDeviceExtension}.
 */
public interface ICameraDeviceExtensionListener extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements ICameraDeviceExtensionListener {

        /**
         * Binder interface descriptor.
         */
        private static final String DESCRIPTOR =
                "logitech.hardware.camera.ICameraDeviceExtensionListener";

        /**
         * Both Stub and Proxy use this code, so it must stay identical on both sides of the
         * binder.
         */
        static final int TRANSACTION_onPeopleCountUpdated = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /** 
         * Construct the stub and attach it to the interface. 
         */
        public Stub() {
            // Lets queryLocalInterface return this object for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ICameraDeviceExtensionListener
         * interface, generating a proxy if needed.
         */
        public static ICameraDeviceExtensionListener asInterface(IBinder obj) {
            // A null binder gives a null listener instead of a proxy.
            if ((obj == null)) {
                return null;
            }
            // In the same process the local object is returned directly and no parceling happens.
            // Otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICameraDeviceExtensionListener))) {
                return ((ICameraDeviceExtensionListener) iin);
            }

            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches incoming binder transactions to the local implementation.
         * @param code code
         * @param data data
         * @param reply reply
         * @param flags flags
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers a descriptor query so the remote side can check which interface it
                // reached.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onPeopleCountUpdated: {
                    // Rejects parcels whose interface token is not this DESCRIPTOR.
                    data.enforceInterface(descriptor);
                    // Reads the single int in the same order Proxy writes it.
                    int peopleCount = data.readInt();
                    onPeopleCountUpdated(peopleCount);
                    return true;
                }
            }

            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * ICameraDeviceExtensionListener remote object.
         */
        private static class Proxy implements ICameraDeviceExtensionListener {
            private IBinder mRemote;

            /**
             * Parameterized constructor
             * @param remote IBinder
             */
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
            public void onPeopleCountUpdated(int peopleCount)
                    throws RemoteException {
                Parcel mData = Parcel.obtain();
                try {
                    // The token must come first because onTransact checks it before reading the
                    // count.
                    mData.writeInterfaceToken(DESCRIPTOR);
                    mData.writeInt(peopleCount);
                    // FLAG_ONEWAY means the caller does not wait, and no reply parcel is passed.
                    boolean status =
                            mRemote.transact(
                                    Stub.TRANSACTION_onPeopleCountUpdated, mData,
                                    null, FLAG_ONEWAY);
                    // When the binder reports the call was not handled, the default
                    // implementation, if one is set, receives the count instead.
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().onPeopleCountUpdated(peopleCount);
                    }
                } finally {
                    // Recycled in finally so the parcel returns to the pool even when transact
                    // throws.
                    mData.recycle();
                }
            }
            /**
             * Static, so one default implementation is shared by every proxy.
             */
            public static ICameraDeviceExtensionListener sDefaultImpl;
        }

        /**
         * Sets the default implementation for an ICameraDeviceExtensionListener interface
         * @param impl an implementation of ICameraDeviceExtensionListener
         */
        public static boolean setDefaultImpl(ICameraDeviceExtensionListener impl) {
            // Can be set only once and only to a non-null value; later calls return false and
            // leave it unchanged.
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Retrieve the default implementation of ICameraDeviceExtensionListener.
         */
        public static ICameraDeviceExtensionListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Updates the current number of people above threshold for smart huddle settings.
     *
     * @param peopleCount Defines the number of people as integer, that camera can recognize.
     */
    void onPeopleCountUpdated(int peopleCount) throws RemoteException;

    /**
     * Default implementation for ICameraDeviceExtensionListener.
     */
    class Default implements ICameraDeviceExtensionListener {
        @Override
        public void onPeopleCountUpdated(int peopleCount) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
