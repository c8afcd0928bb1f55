/*
 * Binder interface for a callback that receives an int code and an optional Bundle. Stub is the
 * receiving side: it unpacks a transaction and calls onResult. Proxy is the calling side: it packs
 * the arguments into a Parcel and calls transact. asInterface returns the local object when the
 * binder lives in this process, so no parceling happens. _Parcel holds the null-aware helpers both
 * sides use; they write a 0 or 1 flag before the object.
 */
package com.xiaomi.xms.uninstallrelogin;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IResultCallback extends IInterface {
    /**
     * Does nothing, and its asBinder returns null, so it cannot be passed across a binder.
     */
    class Default implements IResultCallback {
        @Override public void onResult(int resultCode, Bundle result) throws RemoteException {

        }
        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Interface token that both sides write and check, so it must match the remote peer exactly.
     */
    String DESCRIPTOR = "com.xiaomi.xms.uninstallrelogin.IResultCallback";

    void onResult(int resultCode, Bundle result) throws RemoteException;

    abstract class Stub extends Binder implements IResultCallback {
        /**
         * Code of the only transaction; Proxy and onTransact must agree on it.
         */
        static final int TRANSACTION_onResult = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it within the
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder registered locally gives that object; any other
         * binder gets a new Proxy on each call.
         */
        public static IResultCallback asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IResultCallback))) {
                return ((IResultCallback)iin);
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
            // Calls in the user code range must start with the matching token, or enforceInterface
            // throws.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // INTERFACE_TRANSACTION asks for the descriptor and is answered without a token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_onResult:
                {
                    int resultCode;
                    resultCode = data.readInt();
                    Bundle result;
                    // Reads the 0 or 1 flag, then reads the Bundle only when the flag is 1.
                    result = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    this.onResult(resultCode, result);
                    reply.writeNoException();
                    // Writes the Bundle back after onResult, so changes made to it reach Proxy;
                    // null is written as flag 0.
                    _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }

        private static class Proxy implements IResultCallback {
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
            public void onResult(int resultCode, Bundle result) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(resultCode);
                    _Parcel.writeTypedObject(_data, result, 0);
                    // Flags 0 make this a blocking call that waits for the reply.
                    mRemote.transact(TRANSACTION_onResult, _data, _reply, 0);
                    // Rethrows any exception the remote side reported.
                    _reply.readException();
                    // Copies the Bundle written back by Stub into the caller's object.
                    if (_reply.readInt()!=0) {
                        result.readFromParcel(_reply);
                    }
                }
                finally {
                    // Both parcels return to the pool whether transact succeeds or throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt()!=0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value!=null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
