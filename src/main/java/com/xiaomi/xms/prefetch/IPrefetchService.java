/*
 * Binder plumbing for the prefetch service's single send call. On the serving side, Stub unpacks
 * the request Bundle, calls send and parcels the result Bundle back. On the client side, Proxy
 * does the reverse over a remote binder. asInterface returns the in-process implementation when
 * queryLocalInterface finds one, and otherwise a Proxy. A process-wide default implementation,
 * registered through setDefaultImpl, answers in the remote's place when transact reports that the
 * remote did not handle the call.
 */
package com.xiaomi.xms.prefetch;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The prefetch service behind the core. send takes a request Bundle and answers with a result
 * Bundle (result code, message, and for a query the file descriptor of the prefetched package).
 */
public interface IPrefetchService extends IInterface {

    String DESCRIPTOR = "com.xiaomi.xms.prefetch.IPrefetchService";
    String SERVICE_NAME = "prefetch";

    Bundle send(Bundle params) throws RemoteException;

    /**
     * Used by a Proxy whose remote side does not know a transaction.
     */
    class Default implements IPrefetchService {
        @Override
        public Bundle send(Bundle params) throws RemoteException {
            // A null result, so a caller falling back to Default receives no result Bundle.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IPrefetchService {
        /**
         * Proxy.send and onTransact must agree on this code.
         */
        static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPrefetchService asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IPrefetchService))) {
                return ((IPrefetchService)iin);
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
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // A request without the matching interface token makes enforceInterface throw
                // SecurityException before send runs.
                data.enforceInterface(descriptor);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_send:
                {
                    Bundle params;
                    // A null request Bundle is read back as null through the typed object's
                    // presence marker.
                    params = data.readTypedObject(Bundle.CREATOR);
                    Bundle result = this.send(params);
                    // The order matters: Proxy reads the exception header first and then the
                    // Bundle, so writeNoException must come before the result.
                    reply.writeNoException();
                    reply.writeTypedObject(result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }

        /**
         * Static, so one default is shared by every Proxy in the process.
         */
        private static IPrefetchService sDefaultImpl;

        public static boolean setDefaultImpl(IPrefetchService impl) {
            // The slot can be filled once; later calls return false and keep the first value, and
            // a null argument returns false and leaves the slot empty.
            if (sDefaultImpl != null) {
                return false;
            }
            sDefaultImpl = impl;
            return impl != null;
        }

        public static IPrefetchService getDefaultImpl() {
            return sDefaultImpl;
        }

        private static class Proxy implements IPrefetchService {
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
            public Bundle send(Bundle params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedObject(params, 0);
                    // transact returns false when the remote's onTransact does not handle the
                    // code.
                    boolean _status = mRemote.transact(TRANSACTION_send, _data, _reply, 0);
                    // The fallback runs with the original params and bypasses the reply parcel
                    // entirely.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().send(params);
                    }
                    _reply.readException();
                    // The result may be null when the service returned none.
                    return _reply.readTypedObject(Bundle.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
