/*
 * Holds one Volley RequestQueue for the whole process, created on the first getInstance call.
 * Token requests are added to it with addToRequestQueue.
 */
package es.obnotix.staychat.chatModule.chatProviders.twilio.accestoken;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * TokenRequest
 * Instancia de RequestQueue para obtencion del TWILIO ACCCESS TOKEN
 */

public class TokenRequest {

    private static TokenRequest mInstance;
    private RequestQueue mRequestQueue;
    private Context context;

    private TokenRequest(Context context) {
        this.context = context;
        mRequestQueue = Volley.newRequestQueue(this.context);
    }

    /**
     * Synchronized so that two threads cannot create two queues. Only the first caller's context
     * is kept, and contexts passed later are ignored.
     */
    public static synchronized TokenRequest getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TokenRequest(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }
}
