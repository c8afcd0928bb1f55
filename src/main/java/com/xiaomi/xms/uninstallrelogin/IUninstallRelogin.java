/*
 * Binder interface with three calls keyed by package name: set a string value, query it and delete
 * it. Each call answers through an IResultCallback instead of a return value. Stub reads the
 * arguments in this order: package name, the value (setData only), then the callback binder; it
 * then dispatches. Proxy writes the same order and transacts synchronously. Transaction codes,
 * argument order and DESCRIPTOR must match the remote implementation exactly. Default does
 * nothing.
 */
package com.xiaomi.xms.uninstallrelogin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUninstallRelogin extends IInterface {

    /**
     * Returns nothing; any result has to come through callback.
     */
    void deleteData(String packageName, IResultCallback callback) throws RemoteException;

    void queryData(String packageName, IResultCallback callback) throws RemoteException;

    void setData(String packageName, String data, IResultCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IUninstallRelogin {
        /**
         * The numbering is setData first, queryData +1, deleteData +2. A peer built with other
         * numbers would run the wrong method.
         */
        static final int TRANSACTION_deleteData = IBinder.FIRST_CALL_TRANSACTION + 2;

        static final int TRANSACTION_queryData = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_setData = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so asInterface can find it within the
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null; a local object is returned directly; any other binder is wrapped in a
         * new Proxy.
         */
        public static IUninstallRelogin asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IUninstallRelogin))) {
                return ((IUninstallRelogin)iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            java.lang.String  descriptor = DESCRIPTOR;
            // Calls in the user code range must carry the matching token, or enforceInterface
            // throws.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // Answers a descriptor query before the switch, with no token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_setData:
                {
                    String packageName;
                    packageName = data.readString();
                    String value;
                    value = data.readString();
                    IResultCallback callback;
                    // Turns the received binder into a callback object; a null binder gives a null
                    // callback.
                    callback = IResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.setData(packageName, value, callback);
                    // The reply holds only the no-exception marker, because results travel through
                    // the callback.
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_queryData:
                {
                    String packageName;
                    packageName = data.readString();
                    IResultCallback callback;
                    callback = IResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.queryData(packageName, callback);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_deleteData:
                {
                    String packageName;
                    packageName = data.readString();
                    IResultCallback callback;
                    callback = IResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.deleteData(packageName, callback);
                    reply.writeNoException();
                    break;
                }
                default:
                {
                    // Codes not listed above go to Binder's own onTransact.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }

        private static class Proxy implements IUninstallRelogin {
            private IBinder mRemote;
            
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void deleteData(String packageName, IResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // Sent as a strong binder so the remote side can call back into this process;
                    // a null callback is written as a null binder.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_deleteData, _data, _reply, 0);
                    // Rethrows any exception the remote side reported.
                    _reply.readException();
                }
                finally {
                    // Parcels are recycled even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void queryData(String packageName, IResultCallback callback) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_queryData, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setData(String packageName, String data, IResultCallback callback) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(data);
                    _data.writeStrongInterface(callback);
                    // Flags 0 make this a blocking call.
                    mRemote.transact(TRANSACTION_setData, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Does nothing for each call; asBinder is null, so it cannot be sent across a binder.
     */
    class Default implements IUninstallRelogin {
        @Override
        public void deleteData(String pkg, IResultCallback callback) throws RemoteException {

        }

        @Override
        public void queryData(String pkg, IResultCallback callback) throws RemoteException {

        }

        @Override
        public void setData(String pkg, String data, IResultCallback callback) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Interface token written by Proxy and checked by Stub; it must match the remote peer exactly.
     */
    String DESCRIPTOR = "com.xiaomi.xms.uninstallrelogin.IUninstallRelogin";
    /**
     * Plain service name, kept separate from the descriptor token.
     */
    String SERVICE_NAME = "uninstall_relogin";
}
