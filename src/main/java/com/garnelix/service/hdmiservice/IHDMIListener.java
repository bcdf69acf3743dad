/*
 * Binder callback interface that delivers lists of HDMIStatus for outputs and inputs to a
 * listener. Stub is the receiving side: onTransact checks the interface token, rebuilds the list
 * with HDMIStatus.CREATOR and calls the matching method. Proxy is the sending side: it writes the
 * token and the list into a Parcel and transacts one-way. asInterface returns the local object
 * when one is attached to the binder and a Proxy otherwise. A single default implementation can be
 * set to take calls whose transact returns false.
 */
package com.garnelix.service.hdmiservice;

import android.os.IInterface;
import android.os.RemoteException;

import com.garnelix.service.models.hdmi.HDMIStatus;

import java.util.List;

public interface IHDMIListener extends IInterface
{
    /** Default implementation for IHDMIListener. */
    public static class Default implements IHDMIListener
    {
        /**
         * Both callbacks do nothing, so Default serves as a no-op listener.
         */
        @Override
        public void onHdmiOutChanged(List<HDMIStatus> status) throws RemoteException
        {
        }

        @Override
        public void onHdmiInChanged(List<HDMIStatus> status) throws RemoteException
        {
        }

        @Override
        public android.os.IBinder asBinder()
        {
            // Has no binder behind it, so it returns null.
            return null;
        }
    }

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.garnelix.service.hdmiservice.IHDMIListener
    {
        /**
         * Written as the interface token by Proxy, checked by onTransact and used as the key for
         * queryLocalInterface, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.garnelix.service.hdmiservice.IHDMIListener";

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering this object under DESCRIPTOR lets asInterface in the same process get it
            // back directly instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.garnelix.service.hdmiservice.IHDMIListener interface,
         * generating a proxy if needed.
         */
        public static com.garnelix.service.hdmiservice.IHDMIListener asInterface(android.os.IBinder obj)
        {
            if ((obj==null))
            {
                return null;
            }
            // Yields the local object if this binder was attached with a matching descriptor.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.garnelix.service.hdmiservice.IHDMIListener)))
            {
                return ((com.garnelix.service.hdmiservice.IHDMIListener)iin);
            }
            // Otherwise calls are marshalled over the binder through a Proxy.
            return new com.garnelix.service.hdmiservice.IHDMIListener.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException
        {
            String descriptor = DESCRIPTOR;
            switch (code)
            {
                // Standard descriptor query; answers with the interface name.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onHdmiOutChanged:
                {
                    // Reads the token written by Proxy and throws SecurityException if it is not
                    // DESCRIPTOR.
                    data.enforceInterface(descriptor);
                    List<HDMIStatus> _arg0;
                    // Reads the list written by writeTypedList; a null list sent by the caller
                    // arrives as null.
                    _arg0 = data.createTypedArrayList(HDMIStatus.CREATOR);
                    this.onHdmiOutChanged(_arg0);
                    // Nothing is written to reply, since the Proxy sends these calls one-way.
                    return true;
                }
                case TRANSACTION_onHdmiInChanged:
                {
                    data.enforceInterface(descriptor);
                    List<HDMIStatus> _arg0;
                    _arg0 = data.createTypedArrayList(HDMIStatus.CREATOR);
                    this.onHdmiInChanged(_arg0);
                    return true;
                }
                default:
                {
                    // Codes not listed here go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.garnelix.service.hdmiservice.IHDMIListener
        {
            /**
             * Shared by all proxies; set once through setDefaultImpl.
             */
            public static com.garnelix.service.hdmiservice.IHDMIListener sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void onHdmiOutChanged(List<HDMIStatus> status) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(status);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // reply parcel is used.
                    boolean _status = mRemote.transact(com.garnelix.service.hdmiservice.IHDMIListener.Stub.TRANSACTION_onHdmiOutChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    // The default implementation is called only when transact returns false and
                    // one has been set.
                    if (_status || com.garnelix.service.hdmiservice.IHDMIListener.Stub.getDefaultImpl() == null)
                    {
                        return;
                    }
                    com.garnelix.service.hdmiservice.IHDMIListener.Stub.getDefaultImpl().onHdmiOutChanged(status);
                }
                finally
                {
                    // Runs even if writing or transacting throws, so the pooled Parcel is always
                    // given back.
                    _data.recycle();
                }
            }

            @Override
            public void onHdmiInChanged(List<HDMIStatus> status) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(status);
                    boolean _status = mRemote.transact(com.garnelix.service.hdmiservice.IHDMIListener.Stub.TRANSACTION_onHdmiInChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (_status || com.garnelix.service.hdmiservice.IHDMIListener.Stub.getDefaultImpl() == null)
                    {
                        return;
                    }
                    com.garnelix.service.hdmiservice.IHDMIListener.Stub.getDefaultImpl().onHdmiInChanged(status);
                }
                finally
                {
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; Stub and Proxy share these constants, so
         * the out/in order stays matched on both sides.
         */
        static final int TRANSACTION_onHdmiOutChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION+0);
        static final int TRANSACTION_onHdmiInChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION+1);

        /**
         * Only the first non-null implementation is kept: setDefaultImpl(a) returns true, a later
         * setDefaultImpl(b) returns false, and a stays the default.
         */
        public static boolean setDefaultImpl(com.garnelix.service.hdmiservice.IHDMIListener impl)
        {
            if (Stub.Proxy.sDefaultImpl == null && impl != null)
            {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.garnelix.service.hdmiservice.IHDMIListener getDefaultImpl()
        {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    public void onHdmiOutChanged(List<HDMIStatus> status) throws RemoteException;

    public void onHdmiInChanged(List<HDMIStatus> status) throws RemoteException;
}
