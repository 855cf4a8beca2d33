/*
 * Bridges Weex JavaScript calls to a chat provider and sends the provider's answers back to
 * JavaScript. Each JS method stores its JSCallback in the field for that kind of request and then
 * asks the TwilioProvider instance to do the work. The provider answers later through the response
 * methods, which this module implements as its output protocol and which invoke the stored
 * callback. Because one field holds each kind of request, a second request of the same kind made
 * before the answer replaces the first caller's callback. Each response method depends on the
 * matching request having stored its callback first.
 */
package es.obnotix.staychat.chatModule;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXModuleAnno;

import es.obnotix.stayWeex.appframework.sr.utils.Logger;
import es.obnotix.stayWeex.appframework.sr.utils.UtilsSr;
import es.obnotix.staychat.chatModule.chatProviders.ChatModuleProviderOutputProtocol;
import es.obnotix.staychat.chatModule.chatProviders.TwilioProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatModule extends WXModule implements ChatModuleProviderOutputProtocol{

    /**
     * Each callback field holds the JS callback of the latest request of its kind. Only the
     * matching response method reads it, so the field stays null until that request has been made
     * at least once.
     */
    public JSCallback initChatClientCallback;
    public JSCallback enterConversationCallback;
    public JSCallback getUsersInConversationCallback;
    public JSCallback getConversationMessagesCallBack;
    public JSCallback getActiveConversationsConversationCallback;
    public JSCallback getConversationPreviousPageCallBack;
    public JSCallback sendMessageToConversationCallBack;
    public JSCallback setTypingCallBack;
    public JSCallback markMessagesAsReadCallBack;
    public JSCallback getUnreadMessagesCallBack;
    public JSCallback leaveConversationCallBack;
    public JSCallback getIdentityCallBack;

    /**
     * Created once per module by the constructor. initChatClient and
     * getActiveConversationsWithCallback hand it this module as the receiver of its answers.
     */
    public TwilioProvider provider;

    public ChatModule(){
        this.provider = new TwilioProvider();
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true,runOnUIThread = true)
    public void  initChatClient(String pInfo, JSCallback callback){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule initChatClient 1");
        // The provider gets this module as its output before the info is parsed, so it is wired up
        // even when the request has no chatToken or fails to parse.
        provider.initializeProvider(mWXSDKInstance.getContext(), this);
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule initChatClient 2");
        try {
            JSONObject info = new JSONObject(pInfo);
            // Without a chatToken nothing is stored or started, and the callback is never invoked.
            // Unreadable info or a missing "user" key throws JSONException, answered as an error is.
            if(info.has("chatToken")){
                JSONObject user = new JSONObject(info.getString("user"));
                String chatToken = info.getString("chatToken");
                // The callback is stored only after both user and chatToken have been read.
                // responseInitChatClient later invokes it with an empty string.
                this.initChatClientCallback = callback;
                provider.initChatClient(user, chatToken, mWXSDKInstance.getContext(),mWXSDKInstance);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.invoke("");
        }
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true,runOnUIThread = true)
    public void updateUserData(String pInfo, JSCallback callback){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule updateUserData: " + pInfo);
        // Only the raw string reaches the provider. The callback is neither stored nor invoked, so
        // the JS caller gets no answer from this method.
        provider.updateUserData(pInfo);
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true,runOnUIThread = true)
    public void  getActiveConversationsWithCallback(JSCallback callback){
        // This request may arrive before initChatClient. If the provider reports no output
        // protocol, it is set up through initializeBasicProvider with this module as receiver
        // before the request is made.
        if(provider.getChatModuleProviderOutputProtocol() == null) {
            Logger.debugSR1_Basic("TWILIO_CHAT", "getActiveConversationsWithCallback initializeProvider");
            provider.initializeBasicProvider(mWXSDKInstance.getContext(), this);
        }else{
            Logger.debugSR1_Basic("TWILIO_CHAT", "getActiveConversationsWithCallback no initializeProvider");
        }
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule getActiveConversationsWithCallback");
        getActiveConversationsConversationCallback = callback;
        provider.getActiveConversationsWithCallback();
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true,runOnUIThread = true)
    public void  enterConversation(String pConversationSID, String pAttributes, String pOptions,JSCallback callback){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule enterConversation 1: " + pConversationSID);
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule enterConversation 2: " + pAttributes);
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule enterConversation 3: " + pOptions);
        // These are the defaults when a string is not a JSON object. For example, a pAttributes of
        // null or "abc" leaves attributes as an empty object, and the conversation is still
        // entered.
        JSONObject attributes = new JSONObject();
        JSONObject options = new JSONObject();
        try {
            attributes = new JSONObject(pAttributes);
        }catch (Exception e){

        }
        try {
            options = new JSONObject(pOptions);
        }catch (Exception e){

        }
        enterConversationCallback = callback;
        // This entry point always passes true for the join flag.
        provider.enterConversation(pConversationSID, attributes, options, true);
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true,runOnUIThread = true)
    public void  getUsersInConversation(String pConversationSID, JSCallback callback){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule getUsersInConversation: " + pConversationSID);
        getUsersInConversationCallback = callback;
        provider.getUsersInConversation(pConversationSID);
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true,runOnUIThread = true)
    public void  getConversationMessages(String pConversationSID, JSCallback callback){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule getConversationMessages: " + pConversationSID);
        getConversationMessagesCallBack = callback;
        provider.getConversationMessages(pConversationSID);
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true,runOnUIThread = true)
    public void  getConversationPreviousPage(String pConversationSID, JSONArray pLastMessageIndex, JSCallback callback){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule getConversationPreviousPage: " + pConversationSID);
        getConversationPreviousPageCallBack = callback;
        // The JSON array from JavaScript is handed to the provider as received, with no checks
        // here.
        provider.getConversationPreviousPage(pConversationSID, pLastMessageIndex);
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true,runOnUIThread = true)
    public void  sendMessageToConversation(String pConversationSID, String message ,JSCallback callback){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule sendMessageToConversation: " + pConversationSID);
        sendMessageToConversationCallBack = callback;
        provider.sendMessageToConversation(pConversationSID, message);
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true,runOnUIThread = true)
    public void  setTyping(String pConversationSID ,JSCallback callback){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule setTyping: " + pConversationSID);
        setTypingCallBack = callback;
        provider.setTyping(pConversationSID);
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true,runOnUIThread = true)
    public void  markMessagesAsRead(String pConversationSID ,JSCallback callback){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule markMessagesAsRead: " + pConversationSID);
        markMessagesAsReadCallBack = callback;
        provider.markMessagesAsRead(pConversationSID);
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true,runOnUIThread = true)
    public void  getUnreadMessages(String pConversationSID ,JSCallback callback){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule getUnreadMessages: " + pConversationSID);
        getUnreadMessagesCallBack = callback;
        provider.getUnreadMessages(pConversationSID);
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true,runOnUIThread = true)
    public void  leaveConversation(String pConversationSID ,JSCallback callback){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule leaveConversation: " + pConversationSID);
        leaveConversationCallBack = callback;
        provider.leaveConversation(pConversationSID);
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true,runOnUIThread = true)
    public void  getIdentityWithCallback(JSCallback callback){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule getIdentityWithCallback");
        getIdentityCallBack = callback;
        provider.getIdentityWithCallback();
    }



    @Override
    public void responseInitChatClient() {
        // Sends an empty string. initChatClient must have stored the callback first, or there is
        // nothing to invoke.
        this.initChatClientCallback.invoke("");
    }

    @Override
    public void responseEnterConversation(String response) {
        // When UtilsSr.checkStr rejects the response, only a log line is written and the JS
        // callback is not invoked.
        if(UtilsSr.checkStr(response)) {
            Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule responseEnterConversation: " + response );
            enterConversationCallback.invoke(response);
        }else{
            Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule responseEnterConversation: ERR");
        }
    }

    @Override
    public void responseGetActiveConversations(String response) {
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule responseGetActiveConversations: "+response);
        // The provider's string is passed through unchanged, as it is in the other string
        // responses below.
        getActiveConversationsConversationCallback.invoke(response);
    }

    @Override
    public void responseGetUsersInConversationCallback(String response){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule responseGetUsersInConversationCallback: "+response);
        getUsersInConversationCallback.invoke(response);
    }

    @Override
    public void responseGetConversationMessagesCallBack(String response){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule responseGetConversationMessagesCallBack: "+response);
        getConversationMessagesCallBack.invoke(response);
    }

    @Override
    public void responseGetConversationPreviousPageCallBack(String response){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule responseGetConversationPreviousPageCallBack: "+response);
        getConversationPreviousPageCallBack.invoke(response);
    }

    @Override
    public void responseSendMessageToConversationCallBack(String response){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule responseSendMessageToConversationCallBack: "+response);
        sendMessageToConversationCallBack.invoke(response);
    }

    @Override
    public void responseSetTypingCallBack(){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule responseSetTypingCallBack");
        // Typing yields no result, so the callback receives null.
        setTypingCallBack.invoke(null);
    }

    @Override
    public void responseMarkMessagesAsReadCallBack(int pCountOfMessages){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule responseMarkMessagesAsReadCallBack: "+pCountOfMessages);
        // The count goes to JS as a number; for example, 3 messages marked read arrive as 3, not
        // "3". getUnreadMessages is answered the same way.
        markMessagesAsReadCallBack.invoke(pCountOfMessages);
    }

    @Override
    public void responseGetUnreadMessagesCallBack(int pCountOfMessages){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule responseGetUnreadMessagesCallBack: "+pCountOfMessages);
        getUnreadMessagesCallBack.invoke(pCountOfMessages);
    }

    @Override
    public void responseLeaveConversationCallBack(String response){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule responseLeaveConversationCallBack: "+response);
        leaveConversationCallBack.invoke(response);
    }

    @Override
    public void responseGetIdentityCallBack(String response){
        Logger.debugSR1_Basic("TWILIO_CHAT","ChatModule responseGetIdentityCallBack: "+response);
        getIdentityCallBack.invoke(response);
    }


}
