package in.melvarel;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app. The queue is built on the application context, so
 * it outlives the screen that first asked for it.
 */
public class VolleySingleton {

    private static VolleySingleton instance;
    private RequestQueue requestQueue;
    private Context appContext;

    private VolleySingleton(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * app is the application context; ctx is the caller (an activity or a receiver's context),
     * used only when app is null.
     */
    public static synchronized VolleySingleton getInstance(Context app, Context ctx) {
        if (instance == null) {
            instance = new VolleySingleton(app != null ? app : ctx);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext);
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
