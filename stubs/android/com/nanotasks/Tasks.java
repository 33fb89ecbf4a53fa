// Stand-in for the nanotasks library's Tasks (not the real library): runs a BackgroundWork on a
// worker thread, then hands its result (or the exception it threw) to the Completion on the main
// thread through a Handler on the main Looper.
package com.nanotasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class Tasks {

    private Tasks() {
    }

    public static <T> void executeInBackground(final Context context, final BackgroundWork<T> backgroundWork,
                                               final Completion<T> completion) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = backgroundWork.doInBackground();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (completion != null) {
                                completion.onSuccess(context, result);
                            }
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (completion != null) {
                                completion.onError(context, e);
                            }
                        }
                    });
                }
            }
        }, "nanotasks-worker");
        worker.start();
    }
}
