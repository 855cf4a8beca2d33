/*
 * Wraps creation of a Twilio ChatClient. The builder passes itself as the SDK callback, so
 * ChatClient.create reports back through onSuccess/onError. Those two methods forward the result
 * to the listener stored by build, with errors reduced to their message text.
 */
package es.obnotix.staychat.chatModule.chatProviders.twilio;

import android.content.Context;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;

import es.obnotix.staychat.chatModule.chatProviders.twilio.listeners.TaskCompletionListener;

/**
 * ChatClientBuilder
 * Gestiona la generacion de un ChatClient de Twilio
 */

public class ChatClientBuilder extends CallbackListener<ChatClient> {

    private Context context;

    public ChatClientBuilder(Context context) {
        this.context = context;
    }

    /**
     * Holds only the latest listener. A second build before the first one completes replaces it,
     * so both results reach the newer listener.
     */
    private TaskCompletionListener<ChatClient, String> buildListener;

    public void build(String token, TaskCompletionListener<ChatClient, String> listener) {
        ChatClient.Properties.Builder properties = new ChatClient.Properties.Builder();
        // The region is fixed to "us1" for every client this builder creates.
        properties.setRegion("us1");

        buildListener = listener;
        ChatClient.create(context.getApplicationContext(), token, properties.createProperties(), this);
    }
    @Override
    public void onSuccess(ChatClient chatClient) {
         buildListener.onSuccess(chatClient);
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
       buildListener.onError(errorInfo.getMessage());
    }
}
