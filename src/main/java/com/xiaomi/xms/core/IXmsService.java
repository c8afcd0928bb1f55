/*
 * Uses the same Stub and Proxy pairing as IXmsCore, for a single session. Stub maps four
 * transaction codes to bind, unbind, trackEvent and handleMethodException, and Proxy sends each
 * call synchronously. bind and unbind carry no arguments and return nothing, so Proxy sends both
 * through one shared call helper. handleMethodException is the only call that returns a value,
 * sent as an int.
 */
package com.xiaomi.xms.core;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * One client's session with a service of the core, as getXmsService returns it. bind starts the
 * connection whose state arrives through IXmsServiceCallback; unbind ends it.
 */
public interface IXmsService extends IInterface {

    /**
     * This differs from IXmsCore's descriptor, so a core binder used where a session is expected
     * fails the token check.
     */
    String DESCRIPTOR = "com.xiaomi.xms.core.IXmsService";

    void bind() throws RemoteException;

    void unbind() throws RemoteException;

    void trackEvent(Map params) throws RemoteException;

    boolean handleMethodException(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IXmsService {
        /**
         * TRANSACTION_trackEvent has the same number as in IXmsCore; this works only because each
         * binder reads codes against its own interface.
         */
        static final int TRANSACTION_bind = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_unbind = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_trackEvent = IBinder.FIRST_CALL_TRANSACTION + 2;

        static final int TRANSACTION_handleMethodException = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Makes the same local-or-proxy choice as IXmsCore.Stub.asInterface, keyed on this
         * descriptor.
         */
        public static IXmsService asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IXmsService))) {
                return ((IXmsService)iin);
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
            // A token mismatch throws SecurityException before any argument is read.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_bind:
                {
                    // Codes that take no arguments still pass the token check above, because they
                    // fall in the call range.
                    this.bind();
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_unbind:
                {
                    this.unbind();
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_trackEvent:
                {
                    Map params;
                    // Only the map travels here, and it is rebuilt with this class's loader.
                    params = data.readHashMap(getClass().getClassLoader());
                    this.trackEvent(params);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_handleMethodException:
                {
                    Bundle bundle;
                    bundle = data.readTypedObject(Bundle.CREATOR);
                    boolean result = this.handleMethodException(bundle);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false, and Proxy treats
                    // any non-zero value as true.
                    reply.writeInt(((result)?(1):(0)));
                    break;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }

        private static class Proxy implements IXmsService {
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
            public void bind() throws RemoteException {
                call(TRANSACTION_bind);
            }

            @Override
            public void unbind() throws RemoteException {
                call(TRANSACTION_unbind);
            }

            /**
             * Shared by bind and unbind. It writes only the token, so the code argument alone
             * selects the method on the service.
             */
            private void call(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call that waits for the reply, so bind and
                    // unbind block the caller until the service returns.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception the service reported through its reply.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void trackEvent(Map params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeMap accepts a null map, and the service side then receives null.
                    _data.writeMap(params);
                    mRemote.transact(TRANSACTION_trackEvent, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean handleMethodException(Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedObject(bundle, 0);
                    mRemote.transact(TRANSACTION_handleMethodException, _data, _reply, 0);
                    _reply.readException();
                    // Reads the int written after writeNoException; for example, a reply of 1
                    // returns true.
                    return (0!=_reply.readInt());
                }
                finally {
                    // Recycled on every path, including when transact throws RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
