/*
 * Checks the IDownloadCallback binder plumbing under Robolectric. It covers how asInterface
 * chooses between null, the local Stub and a proxy, and how a proxy turns each event into its own
 * transaction. It also covers how the Stub's transact checks the token and dispatches, and how the
 * static default implementation catches calls a remote leaves unhandled. Recorder turns events
 * into strings so the list ONE_DOWNLOAD can be compared after sendOneDownload. Forwarder sits
 * between a proxy and a Stub so the transaction codes can be seen.
 */
package com.fennotra.instado.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDownloadCallbackTest {
    /**
     * The Stub returns this string for INTERFACE_TRANSACTION and expects it as the interface token
     * of each incoming call.
     */
    private static final String DESCRIPTOR = "com.fennotra.instado.service.IDownloadCallback";

    /** A caller's Stub that records each event it receives, and can be made to throw. */
    static class Recorder extends IDownloadCallback.Stub {
        final List<String> events = new ArrayList<>();
        RuntimeException failure;

        /**
         * The event is added before the failure check, so a call that throws still leaves its
         * entry in events; once failure is set, every later call throws it.
         */
        private void record(String event) {
            events.add(event);
            if (failure != null) {
                throw failure;
            }
        }

        @Override
        public void onReceiveNewTask(String userName) {
            record("newTask " + userName);
        }

        @Override
        public void onStartDownload(String userName) {
            record("start " + userName);
        }

        @Override
        public void onPublishProgress(String name, int total, int current) {
            record("progress " + name + " " + total + " " + current);
        }

        @Override
        public void onDownloadSuccess(String name) {
            record("success " + name);
        }

        @Override
        public void onDownloadFailed(String name) {
            record("failed " + name);
        }
    }

    /** A binder without the local interface that forwards every transaction to the stub. */
    static class Forwarder extends Binder {
        /**
         * As a plain Binder it has no local interface, so asInterface must wrap it in a proxy;
         * every code is logged, then the same parcels go to the Stub's transact.
         */
        final IDownloadCallback.Stub stub;
        final List<Integer> codes = new ArrayList<>();

        Forwarder(IDownloadCallback.Stub stub) {
            this.stub = stub;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            codes.add(code);
            return stub.transact(code, data, reply, flags);
        }
    }

    private static void sendOneDownload(IDownloadCallback callback) throws RemoteException {
        callback.onReceiveNewTask("alice");
        callback.onStartDownload("alice");
        callback.onPublishProgress("movie.mp4", 100, 40);
        callback.onDownloadSuccess("movie.mp4");
        callback.onDownloadFailed("song.mp3");
    }

    /**
     * Matches sendOneDownload call for call; the progress entry shows total before current, as
     * Recorder formats it.
     */
    private static final List<String> ONE_DOWNLOAD = Arrays.asList(
            "newTask alice", "start alice", "progress movie.mp4 100 40", "success movie.mp4", "failed song.mp3");

    @Test
    public void asInterfaceReturnsNullTheLocalStubOrAProxy() {
        assertNull(IDownloadCallback.Stub.asInterface(null));

        Recorder local = new Recorder();
        assertSame(local, IDownloadCallback.Stub.asInterface(local));

        Binder remote = new Binder();
        IDownloadCallback proxy = IDownloadCallback.Stub.asInterface(remote);
        assertFalse(proxy instanceof IDownloadCallback.Stub);
        assertSame(remote, proxy.asBinder());
    }

    @Test
    public void proxyDeliversEachEventWithItsOwnCodeAndRethrowsRemoteExceptions() throws RemoteException {
        Recorder stub = new Recorder();
        Forwarder binder = new Forwarder(stub);
        IDownloadCallback proxy = IDownloadCallback.Stub.asInterface(binder);

        sendOneDownload(proxy);

        assertEquals(ONE_DOWNLOAD, stub.events);
        // One code per method, numbered 1 to 5 in the order sendOneDownload calls them.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), binder.codes);

        // The exception thrown inside the Stub is sent back through the reply parcel, and the
        // proxy rethrows it with the same type and message.
        stub.failure = new IllegalStateException("disk full");
        IllegalStateException thrown =
                assertThrows(IllegalStateException.class, () -> proxy.onDownloadFailed("song.mp3"));
        assertEquals("disk full", thrown.getMessage());
    }

    @Test
    public void stubAnswersDescriptorRejectsAForeignTokenAndRefusesUnknownCodes() throws RemoteException {
        Recorder stub = new Recorder();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        // INTERFACE_TRANSACTION needs no token in data; the reply carries just the descriptor.
        assertTrue(stub.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        assertEquals(DESCRIPTOR, reply.readString());

        data = Parcel.obtain();
        reply = Parcel.obtain();
        // A token for another interface makes the Stub refuse the call. The SecurityException goes
        // into reply rather than out of transact, so it surfaces only when readException is
        // called.
        data.writeInterfaceToken("com.example.Other");
        data.writeString("mallory");
        stub.transact(IDownloadCallback.Stub.TRANSACTION_onReceiveNewTask, data, reply, 0);
        assertThrows(SecurityException.class, reply::readException);

        // An unknown code returns false. The empty events list confirms that neither the refused
        // call nor the unknown one reached a Recorder method.
        assertFalse(stub.transact(99, Parcel.obtain(), Parcel.obtain(), 0));
        assertEquals(Arrays.asList(), stub.events);
    }

    @Test
    public void proxyFallsBackToTheDefaultWhenTheRemoteDoesNotHandleTheCall() throws RemoteException {
        // sDefaultImpl lives for the whole run, so every step on it stays in this one test.
        IDownloadCallback unhandled = IDownloadCallback.Stub.asInterface(new Binder());

        // With no default set, passing null returns false. Calls through a bare Binder, which
        // handles no codes, then finish without error and without effect.
        assertFalse(IDownloadCallback.Stub.setDefaultImpl(null));
        assertNull(IDownloadCallback.Stub.getDefaultImpl());
        sendOneDownload(unhandled);

        Recorder fallback = new Recorder();
        // The first non-null default is accepted. Any later set, even with null, throws
        // IllegalStateException, so the fallback stays in place for the rest of the run.
        assertTrue(IDownloadCallback.Stub.setDefaultImpl(fallback));
        assertThrows(IllegalStateException.class, () -> IDownloadCallback.Stub.setDefaultImpl(new Recorder()));
        assertThrows(IllegalStateException.class, () -> IDownloadCallback.Stub.setDefaultImpl(null));

        // The same unhandled calls now reach the fallback, in order.
        sendOneDownload(unhandled);
        assertEquals(ONE_DOWNLOAD, fallback.events);
    }
}
