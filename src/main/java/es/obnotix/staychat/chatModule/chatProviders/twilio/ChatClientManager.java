/*
 * Owns the Twilio chat connection and keeps its token fresh. connectClient builds the ChatClient
 * through ChatClientBuilder and stores it, and also registers this object with an AccessManager.
 * When the AccessManager reports that the token will expire or has expired, updateTokenCCM fetches
 * a new one through AccessTokenFetcher. It records the new token on TwilioProvider and pushes it
 * into the stored ChatClient. Calls that need the client only work after a build has succeeded.
 */
package es.obnotix.staychat.chatModule.chatProviders.twilio;

import android.content.Context;

import com.twilio.accessmanager.AccessManager;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;

import es.obnotix.stayWeex.appframework.sr.utils.Logger;
import es.obnotix.stayWeex.appframework.sr.utils.UtilsSr;
import es.obnotix.staychat.chatModule.chatProviders.TwilioProvider;
import es.obnotix.staychat.chatModule.chatProviders.twilio.accestoken.AccessTokenFetcher;
import es.obnotix.staychat.chatModule.chatProviders.twilio.listeners.TaskCompletionListener;

/**
 * ChatClientManager
 * Gestion de la creacion y conexion con el servidor de Twilio
 */

public class ChatClientManager implements AccessManager.TokenUpdateListener, AccessManager.Listener {

    private Context context;
    private AccessTokenFetcher accessTokenFetcher;
    private ChatClientBuilder chatClientBuilder;
    private ChatClient chatClient;
    private AccessManager accessManager;

    public ChatClientManager(Context context) {
        this.context = context;

        accessTokenFetcher = new AccessTokenFetcher(this.context);
        chatClientBuilder = new ChatClientBuilder(this.context);
    }

    /**
     * The listener is silently dropped if no client exists yet, so this must be called after
     * connectClient reports success.
     */
    public void setClientListener(ChatClientListener listener) {
        /** Listener que se ejecuta cada vez que se realiza una accion en Twilio (crear canal, mensaje, etc)*/
        if (this.chatClient != null) {
            this.chatClient.setListener(listener);
        }
    }

    public ChatClient getChatClient() {
        return this.chatClient;
    }


    public void setChatClient(ChatClient chatClient) {
        this.chatClient = chatClient;
    }


    /**
     * The token is passed to both AccessManager and the builder. On success the
     * listener receives null, and the client is read through getChatClient.
     */
    public void connectClient(String token, TaskCompletionListener<Void, String> listener) {
        // Sets debug logging on ChatClient through a static call, so it affects Twilio chat
        // logging across the process.
        ChatClient.setLogLevel(android.util.Log.DEBUG);

        // The AccessManager is set up before the build starts, so token-expiry callbacks are
        // registered even if the build later fails.
        createAccessManager(token);
        buildClient(token, listener);
    }

    /**
     * The ChatClientBuilder result is translated for the caller. On success the client is stored
     * first, so getChatClient already returns it when the caller's onSuccess runs.
     */
    private void buildClient(String token, TaskCompletionListener<Void, String> listener) {
        if (chatClientBuilder != null) {
            chatClientBuilder.build(token, new TaskCompletionListener<ChatClient, String>() {
                @Override
                public void onSuccess(ChatClient chatClient) {
                    setChatClient(chatClient);
                    Logger.debugSR1_Basic("TWILIO_CHAT", "--Client-- buildClient: OK");
                    listener.onSuccess(null);
                }

                @Override
                public void onError(String error) {
                    Logger.debugSR1_Basic("TWILIO_CHAT", "--Client-- buildClient: ERROR");
                    listener.onError(error);
                }
            });
        } else {
            Logger.debugSR1_Basic("TWILIO_CHAT", "--Client-- buildClient: ERROR 2");
            // Reported when there is no builder to build with.
            listener.onError("NO_TWILIO_CLIENT");

        }
    }

    /**
     * Shuts down the client and detaches this object from the AccessManager. The chatClient field
     * keeps its reference, so getChatClient still returns the shut-down client.
     */
    public void shutdown() {
        if (chatClient != null) {
            chatClient.shutdown();
        }
        if (accessManager != null) {
            accessManager.setListener(null);
        }
    }

    /**
     * Each call replaces the previous AccessManager with a new one that reports back to this
     * object; the previous one reports no more.
     */
    private void createAccessManager(String token) {
        if (accessManager != null) {
            accessManager.setListener(null);
        }
        accessManager = new AccessManager(token, this);
        // The same object acts as both the AccessManager listener and its token-update listener,
        // so expiry events lead to updateTokenCCM.
        accessManager.addTokenUpdateListener(this);
    }

    @Override
    public void onTokenUpdated(String s) {
        Logger.debugSR1_Basic("TWILIO_CHAT", " -CCM- onTokenUpdated onConnectionStateChange");
    }

    @Override
    public void onTokenWillExpire(AccessManager accessManager) {
        Logger.debugSR1_Basic("TWILIO_CHAT", " -CCM- onTokenWillExpire onConnectionStateChange");
        // Refreshes ahead of expiry. The expired case below goes through the same refresh path.
        updateTokenCCM();
    }

    @Override
    public void onTokenExpired(AccessManager accessManager) {
        Logger.debugSR1_Basic("TWILIO_CHAT", " -CCM- onTokenExpired onConnectionStateChange");
        updateTokenCCM();
    }

    @Override
    public void onError(AccessManager accessManager, String s) {
        Logger.debugSR1_Basic("TWILIO_CHAT", " -CCM- onError");
    }

    /**
     * Fetches a token from the backend, then applies it. On a failed fetch only a log line is
     * written, and the client keeps its old token.
     */
    public void updateTokenCCM() {
        Logger.debugSR1_Basic("TWILIO_CHAT", " -CCM- onConnectionStateChange updateTokenCCM");
        accessTokenFetcher.fetch(new TaskCompletionListener<String, String>() {
            @Override
            public void onSuccess(String twilioToken) {
                Logger.debugSR1_Basic("TWILIO_CHAT", " -CCM- onConnectionStateChange updateTokenCCM OK: ");
                // The provider is given the new token before the client accepts it, so it holds
                // the token even if updateToken later fails or no client exists.
                TwilioProvider.get().setTwilioToken(twilioToken);
                updateTwilioTokenCCM(twilioToken);
            }

            @Override
            public void onError(String error) {
                Logger.debugSR1_Basic("TWILIO_CHAT", " -CCM- onConnectionStateChange updateTokenCCM ERR: ");
            }
        });

    }

    /**
     * This does nothing when UtilsSr.checkStr rejects the token or no client is set yet; the token
     * then stays only on the provider.
     */
    public void updateTwilioTokenCCM(final String twilioToken) {
        Logger.debugSR1_Basic("TWILIO_CHAT", " -CCM- onConnectionStateChange updateTwilioTokenCCM");
        if (UtilsSr.checkStr(twilioToken) && getChatClient() != null) {
            // The update runs asynchronously. On success the provider's token is set again, and on
            // error only the ErrorInfo is logged.
            getChatClient().updateToken(twilioToken, new StatusListener() {
                @Override
                public void onSuccess() {
                    TwilioProvider.get().setTwilioToken(twilioToken);
                    Logger.debugSR1_Basic("TWILIO_CHAT", "--CCM-- onConnectionStateChange updateTwilioTokenCCM: SUCCESS");
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    Logger.debugSR1_Basic("TWILIO_CHAT", "--CCM-- onConnectionStateChange updateTwilioTokenCCM: ERROR: "+errorInfo.toString());
                }

            });
        }
    }
}
