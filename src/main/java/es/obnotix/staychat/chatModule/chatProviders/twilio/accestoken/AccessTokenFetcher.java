/*
 * Fetches a Twilio access token from the app backend. fetch builds POST parameters from the user
 * data held by TwilioProvider and sends them with Volley through the shared TokenRequest queue. It
 * then passes either the "token" field of the JSON reply or an error text to the listener. If no
 * parameters can be built, the listener fails at once and no request is sent.
 */
package es.obnotix.staychat.chatModule.chatProviders.twilio.accestoken;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import es.obnotix.stayWeex.appframework.commons.util.AppConfig;
import es.obnotix.stayWeex.appframework.sr.utils.Logger;
import es.obnotix.staychat.chatModule.chatProviders.TwilioProvider;
import es.obnotix.staychat.chatModule.chatProviders.twilio.listeners.TaskCompletionListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AccessTokenFetcher
 * Gestona la obtencion del Access Token de Twilio desde el servidor
 */

public class AccessTokenFetcher {

    private Context context;
    public AccessTokenFetcher(Context context) {
        this.context = context;
    }

    /**
     * The listener gets exactly one call: onSuccess with the token, or onError with a short
     * message. The result comes on Volley's delivery thread, or synchronously when parameters are
     * missing.
     */
    public void fetch(final TaskCompletionListener<String, String> listener) {

        JSONObject tokenRequestParams = getTokenRequestParams();

        if (tokenRequestParams != null){

            String accessTokenUrl = getTwilioUrl();
        // Request user generated token from the backend via HTTP POST

        JsonObjectRequest accessTokenRequest = new JsonObjectRequest(Request.Method.POST , accessTokenUrl, tokenRequestParams ,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String token = null;
                        try {
                            Logger.debugSR1_Basic("TWILIO_CHAT", "AccessTokenFetcher onConnectionStateChange OK: ");
                            // getString throws when "token" is absent, so a reply without it goes
                            // to the parse-error branch instead of returning null.
                            token = response.getString("token");
                        } catch (Exception e) {
                            Logger.debugSR1_Basic("TWILIO_CHAT", "AccessTokenFetcher onConnectionStateChange ERR: ");
                            e.printStackTrace();
                            listener.onError("Failed to parse token JSON response");
                            return;
                        }
                        listener.onSuccess(token);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network failures and HTTP error statuses both end up here, and the
                        // VolleyError details are not passed on.
                        listener.onError("Failed to fetch token");
                    }
                });

            // Caching is turned off so that every refresh asks the server for a new token.
            accessTokenRequest.setShouldCache(false);
            // The request goes to the process-wide queue. Its context comes from whichever caller
            // created TokenRequest first.
            TokenRequest.getInstance(context).addToRequestQueue(accessTokenRequest);
        }else{
            Logger.debugSR1_Basic("TWILIO_CHAT", "AccessTokenFetcher url onConnectionStateChange ERR no params: ");
            listener.onError("Failed, no user params");

        }
    }

    /**
     * Returns null when the provider has no user data or it lacks "uid". Otherwise it returns
     * something like {"device":"weex","id":"<uid>","userData":"{...,\"isAndroid\":true}"}.
     */
    private JSONObject getTokenRequestParams () {
        JSONObject newUserData = TwilioProvider.get().getUserData();
        if (newUserData != null) {
            try {
                String id = newUserData.get("uid").toString();
                // The flag is written into the object getUserData returned, before serialization,
                // so it appears inside the userData string.
                newUserData.put("isAndroid" , true);
                // userData is sent as a JSON string nested in the request body, not as a nested
                // object.
                String userData = newUserData.toString();
                JSONObject params = new JSONObject();
                params.put("device", "weex");
                params.put("id", id);
                params.put("userData", userData);

                Logger.debugSR1_Basic("TWILIO_CHAT", "AccessTokenFetcher params onConnectionStateChange NEW params OK: ");
                return params;
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.debugSR1_Basic("TWILIO_CHAT", "AccessTokenFetcher params onConnectionStateChange ERR 1: ");
                return null;
            }
        } else {
            Logger.debugSR1_Basic("TWILIO_CHAT", "AccessTokenFetcher params onConnectionStateChange ERR 2: ");
            return null;
        }
    }

    private String getTwilioUrl() {
       return AppConfig.getChatTokenHost() + "/webhooks/twilio/token";
    }
}
