/*
 * Lists the requests a chat provider must accept: client setup, identity, listing and entering
 * conversations, and work inside a joined conversation. Every method returns void, so results must
 * come back through another path. ChatModule calls its provider with these same parameters.
 */
package es.obnotix.staychat.chatModule;

import android.content.Context;

import com.taobao.weex.WXSDKInstance;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ChatModuleProviderProtocol {

    void initChatClient(JSONObject user, String token, Context pContext, WXSDKInstance pWXSDKInstance);
    //getIdentity
    void getIdentityWithCallback();
    //conversations
    void getActiveConversationsWithCallback();
    /**
     * ChatModule always passes true for join.
     */
    void enterConversation(String conversationSID, JSONObject attributes, JSONObject options, boolean join);
    void updateUserData(String userData);
    // Joined conversation
    void getUsersInConversation(String conversationSID);
    void getConversationMessages(String conversationSID);
    /**
     * lastIndex is the JSON array that ChatModule received from JavaScript.
     */
    void getConversationPreviousPage(String conversationSID, JSONArray lastIndex);
    void sendMessageToConversation(String conversationSID, String body);
    void setTyping(String conversationSID);
    void markMessagesAsRead(String conversationSID);
    void getUnreadMessages(String conversationSID);
    void leaveConversation(String conversationSID);

}
