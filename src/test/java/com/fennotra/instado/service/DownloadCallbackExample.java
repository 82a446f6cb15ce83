/*
 * Runs one download's events against a Stub that prints each one, showing how a caller gets the
 * interface from a binder and then makes the calls. The binder here is the local Stub itself, so
 * asInterface hands back that same object and each call runs directly on PrintingCallback.
 */
package com.fennotra.instado.service;

import android.os.IBinder;
import android.os.RemoteException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of a caller: a Stub that prints each download event, and one download's events sent to
 * it through Stub.asInterface. Run it with: mvn -q test -Dtest=DownloadCallbackExample
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCallbackExample {

    /**
     * Each override only prints its arguments; onPublishProgress puts current before total, so the
     * loop below prints lines such as "movie.mp4: 50 of 100".
     */
    static class PrintingCallback extends IDownloadCallback.Stub {
        @Override
        public void onReceiveNewTask(String userName) {
            System.out.println("new task for " + userName);
        }

        @Override
        public void onStartDownload(String userName) {
            System.out.println("download started for " + userName);
        }

        @Override
        public void onPublishProgress(String name, int total, int current) {
            System.out.println(name + ": " + current + " of " + total);
        }

        @Override
        public void onDownloadSuccess(String name) {
            System.out.println(name + " downloaded");
        }

        @Override
        public void onDownloadFailed(String name) {
            System.out.println(name + " failed");
        }
    }

    @Test
    public void sendOneDownload() throws RemoteException {
        // A service connection hands the caller this binder.
        IBinder binder = new PrintingCallback();
        IDownloadCallback callback = IDownloadCallback.Stub.asInterface(binder);

        callback.onReceiveNewTask("alice");
        callback.onStartDownload("alice");
        // Steps by 50 from 0 through 100 inclusive, so three progress events go out: 0, 50 and 100
        // of a total of 100.
        for (int current = 0; current <= 100; current += 50) {
            callback.onPublishProgress("movie.mp4", 100, current);
        }
        callback.onDownloadSuccess("movie.mp4");
        // The failure is for a different name, song.mp3; nothing ties an outcome to the task
        // started above, and the Stub prints whatever it is sent.
        callback.onDownloadFailed("song.mp3");
    }
}
