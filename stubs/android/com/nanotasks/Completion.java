// Stand-in for the nanotasks library's Completion (not the real library): receives the result
// of a BackgroundWork, or the exception it threw, on the main thread.
package com.nanotasks;

import android.content.Context;

public interface Completion<T> {
    void onSuccess(Context context, T result);

    void onError(Context context, Exception e);
}
