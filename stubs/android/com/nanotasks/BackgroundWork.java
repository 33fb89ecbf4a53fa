// Stand-in for the nanotasks library's BackgroundWork (not the real library): the work that
// Tasks.executeInBackground runs on a worker thread.
package com.nanotasks;

public interface BackgroundWork<T> {
    T doInBackground() throws Exception;
}
