/*
 * Binder interface to the core service, with two sides. Stub, extended by an implementation,
 * unpacks each incoming transaction code into a method call. Proxy, returned by asInterface for a
 * remote binder, packs each call into a Parcel and sends it. Both sides must write and read
 * arguments in the same order and agree on the transaction codes, or calls land on the wrong
 * method or read the wrong data.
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
 * The core service of the device (package com.xiaomi.xmsf). It hands out sessions with its named
 * services and takes tracking events for them.
 */
public interface IXmsCore extends IInterface {

    /**
     * Every Proxy call writes this as the interface token and Stub checks it, so both processes
     * must use the same string.
     */
    String DESCRIPTOR = "com.xiaomi.xms.core.IXmsCore";

    IXmsService getXmsService(Bundle request, IXmsServiceCallback callback) throws RemoteException;

    void releaseXmsService(IXmsService service) throws RemoteException;

    void trackEvent(String serviceName, String packageName, Map params) throws RemoteException;

    abstract class Stub extends Binder implements IXmsCore {
        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order; renumbering breaks
         * calls with a peer that still uses the old numbers.
         */
        static final int TRANSACTION_getXmsService = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_releaseXmsService = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_trackEvent = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the Stub itself when the binder lives in this process, so calls skip parceling;
         * otherwise wraps the binder in a Proxy. A null binder gives null.
         */
        public static IXmsCore asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IXmsCore))) {
                return ((IXmsCore)iin);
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
            // Only call-range codes carry an interface token, and enforceInterface throws
            // SecurityException on a mismatch. System codes such as INTERFACE_TRANSACTION skip the
            // check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_getXmsService:
                {
                    Bundle request;
                    // The read order mirrors the Proxy's write order: a typed Bundle, possibly
                    // null, then the callback binder.
                    request = data.readTypedObject(Bundle.CREATOR);
                    IXmsServiceCallback callback;
                    callback = IXmsServiceCallback.Stub.asInterface(data.readStrongBinder());
                    IXmsService result = this.getXmsService(request, callback);
                    // Written before any result, so the Proxy's readException sees success and
                    // then reads the result.
                    reply.writeNoException();
                    reply.writeStrongInterface(result);
                    break;
                }
                case TRANSACTION_releaseXmsService:
                {
                    IXmsService service;
                    service = IXmsService.Stub.asInterface(data.readStrongBinder());
                    this.releaseXmsService(service);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_trackEvent:
                {
                    String serviceName;
                    serviceName = data.readString();
                    String packageName;
                    packageName = data.readString();
                    Map params;
                    // The map is rebuilt with this class's loader, so any custom Parcelable values
                    // must be loadable here.
                    params = data.readHashMap(getClass().getClassLoader());
                    this.trackEvent(serviceName, packageName, params);
                    reply.writeNoException();
                    break;
                }
                default:
                {
                    // Unknown codes fall back to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }

        /**
         * Client side: each method obtains two Parcels, writes the token and then the arguments,
         * and blocks in transact until the service replies. readException then rethrows any
         * exception the service reported.
         */
        private static class Proxy implements IXmsCore {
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
            public IXmsService getXmsService(Bundle request, IXmsServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // With flags 0, writeTypedObject writes a null marker for a null Bundle, which
                    // matches readTypedObject on the other side.
                    _data.writeTypedObject(request, 0);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_getXmsService, _data, _reply, 0);
                    _reply.readException();
                    // A null binder in the reply gives a null service.
                    return IXmsService.Stub.asInterface(_reply.readStrongBinder());
                }
                finally {
                    // Both Parcels are recycled on every path, including when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void releaseXmsService(IXmsService service) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(service);
                    mRemote.transact(TRANSACTION_releaseXmsService, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void trackEvent(String serviceName, String packageName, Map params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serviceName);
                    _data.writeString(packageName);
                    _data.writeMap(params);
                    mRemote.transact(TRANSACTION_trackEvent, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
