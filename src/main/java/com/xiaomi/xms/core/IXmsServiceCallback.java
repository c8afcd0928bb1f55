/*
 * Binder plumbing for the state-update callback. A Stub on the receiving side unpacks each
 * incoming transaction's Bundle and passes it to the local onStateUpdate. A Proxy on the sending
 * side packs a Bundle into a transaction on a remote binder. asInterface returns the in-process
 * object when queryLocalInterface finds one, and otherwise wraps the binder in a Proxy. Both ends
 * must share DESCRIPTOR and the transaction code for a call to be accepted.
 */
package com.xiaomi.xms.core;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback binder that the client hands to the core with each service request. The core reports
 * the request's state through it; StateUpdateInfo reads the Bundle.
 */
public interface IXmsServiceCallback extends IInterface {

    String DESCRIPTOR = "com.xiaomi.xms.core.IXmsServiceCallback";

    void onStateUpdate(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IXmsServiceCallback {
        /**
         * The one user transaction code; Proxy.onStateUpdate and onTransact must use the same
         * value.
         */
        static final int TRANSACTION_onStateUpdate = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface find this object through
            // queryLocalInterface, so same-process calls skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IXmsServiceCallback asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IXmsServiceCallback))) {
                return ((IXmsServiceCallback)iin);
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
            // Every user transaction must begin with the interface token that Proxy writes, and
            // enforceInterface throws SecurityException when it does not match.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_onStateUpdate:
                {
                    Bundle bundle;
                    // The typed read handles the null marker, so a null Bundle sent by the Proxy
                    // arrives here as null.
                    bundle = data.readTypedObject(Bundle.CREATOR);
                    this.onStateUpdate(bundle);
                    // Proxy.onStateUpdate calls readException on the reply, which expects this
                    // header.
                    reply.writeNoException();
                    break;
                }
                default:
                {
                    // Unknown codes fall to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }

        private static class Proxy implements IXmsServiceCallback {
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
            public void onStateUpdate(Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedObject(bundle, 0);
                    // Flags 0 make this a two-way call that waits for the other side's onTransact
                    // to finish.
                    mRemote.transact(TRANSACTION_onStateUpdate, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    // Both parcels are recycled in finally, even when transact or readException
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
