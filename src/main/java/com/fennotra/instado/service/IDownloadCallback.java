/*
 * Declares a callback contract for download events that is called across processes through Android
 * binder. On the receiving side, Stub decodes each incoming transaction code and its parcelled
 * arguments and calls the matching method on the subclass. On the calling side, Proxy writes the
 * interface token and arguments into a Parcel, makes a blocking transact call and rethrows any
 * exception written into the reply. When the remote does not handle a call and a process-wide
 * fallback has been registered through setDefaultImpl, Proxy calls that fallback locally instead.
 * Default is an empty implementation whose asBinder returns null.
 */
package com.fennotra.instado.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadCallback extends IInterface {
    void onReceiveNewTask(String userName) throws RemoteException;

    void onStartDownload(String userName) throws RemoteException;

    /**
     * Arguments travel as a string followed by two ints, and the proxy writes them in the same
     * order that onTransact reads them back.
     */
    void onPublishProgress(String name, int total, int current) throws RemoteException;

    void onDownloadSuccess(String name) throws RemoteException;

    void onDownloadFailed(String name) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadCallback {
        /**
         * Both sides must use the same descriptor string: the proxy writes it as the interface
         * token, enforceInterface checks it, and queryLocalInterface uses it as the lookup key.
         */
        private static final String DESCRIPTOR = "com.fennotra.instado.service.IDownloadCallback";
        /**
         * Transaction codes are the wire contract with the other process. Proxy and stub must
         * agree on them, so renumbering or reordering them breaks any peer built with the old
         * numbers. They count up from FIRST_CALL_TRANSACTION, the first code open to user calls.
         */
        static final int TRANSACTION_onReceiveNewTask = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onStartDownload = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onPublishProgress = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onDownloadSuccess = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onDownloadFailed = FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object, so callers
            // in the same process reach it directly without parcelling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw binder into a callback: a null binder gives null, a binder whose local
         * interface matches gives that object, and any other binder, such as one from another
         * process, is wrapped in a new Proxy.
         */
        public static IDownloadCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDownloadCallback) {
                return (IDownloadCallback) iin;
            }
            return new IDownloadCallback.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor query with no interface-token check, so a peer can learn
                // what interface this binder speaks.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onReceiveNewTask:
                    // enforceInterface throws a SecurityException when the parcel's token does not
                    // match DESCRIPTOR, so no arguments are read from an unexpected caller.
                    data.enforceInterface(DESCRIPTOR);
                    this.onReceiveNewTask(data.readString());
                    // Writing a no-exception marker lets the proxy's readException return
                    // normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onStartDownload:
                    data.enforceInterface(DESCRIPTOR);
                    this.onStartDownload(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPublishProgress:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments from left to right, so the name, then total, then
                    // current are read in the order the proxy wrote them.
                    this.onPublishProgress(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDownloadSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    this.onDownloadSuccess(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDownloadFailed:
                    data.enforceInterface(DESCRIPTOR);
                    this.onDownloadFailed(data.readString());
                    reply.writeNoException();
                    return true;
            }
            // Any other code goes to Binder, which handles the codes it defines itself and
            // otherwise returns false, so the proxy sees the call as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDownloadCallback {
            /**
             * One static slot shared by every proxy in the process; setDefaultImpl fills it and
             * getDefaultImpl reads it.
             */
            public static IDownloadCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onReceiveNewTask(String userName) throws RemoteException {
                // Parcels come from a pool, and the finally block returns both of them on every
                // path, including when an exception is thrown.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userName);

                    // With flags 0 the call blocks until the remote replies. If transact returns
                    // true, or returns false while no fallback exists, readException rethrows any
                    // exception recorded in the reply. The fallback runs only when the call was
                    // not handled and a default is set.
                    if (this.mRemote.transact(TRANSACTION_onReceiveNewTask, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }

                    // The fallback gets the same arguments in this process, and the unused reply
                    // is not read.
                    Stub.getDefaultImpl().onReceiveNewTask(userName);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onStartDownload(String userName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userName);

                    if (this.mRemote.transact(TRANSACTION_onStartDownload, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().onStartDownload(userName);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPublishProgress(String name, int total, int current) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeInt(total);
                    // Any change in how these three values are written must be matched by the
                    // reads in onTransact, or the remote will read the ints as the wrong fields.
                    _data.writeInt(current);

                    if (this.mRemote.transact(TRANSACTION_onPublishProgress, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().onPublishProgress(name, total, current);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDownloadSuccess(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);

                    if (this.mRemote.transact(TRANSACTION_onDownloadSuccess, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().onDownloadSuccess(name);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDownloadFailed(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);

                    if (this.mRemote.transact(TRANSACTION_onDownloadFailed, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().onDownloadFailed(name);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Allows only one registration per process: any call made after a default is set throws,
         * even with null. Passing null before that returns false and leaves the slot empty, and
         * passing an implementation stores it and returns true.
         */
        public static boolean setDefaultImpl(IDownloadCallback impl) {
            if (IDownloadCallback.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                IDownloadCallback.Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IDownloadCallback getDefaultImpl() {
            return IDownloadCallback.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it hands out itself, whereas Proxy returns the
            // remote handle it wraps.
            return this;
        }
    }

    /**
     * Every callback here does nothing. Since asBinder returns null, an instance is not a binder
     * object and fits, for example, as the local fallback given to setDefaultImpl.
     */
    class Default implements IDownloadCallback {

        @Override
        public void onReceiveNewTask(String userName) throws RemoteException {}

        @Override
        public void onStartDownload(String userName) throws RemoteException {}

        @Override
        public void onPublishProgress(String name, int total, int current) throws RemoteException {}

        @Override
        public void onDownloadSuccess(String name) throws RemoteException {}

        @Override
        public void onDownloadFailed(String name) throws RemoteException {}

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
