/*
 * Adapts a Twilio Chat client to the chat module's provider protocol. The request methods find the
 * client or a cached channel, make an asynchronous SDK call, and hand a JSON string or a count to
 * the output receiver. On failure the answer is often "[]" or an {"error": ...} object, and on
 * some paths nothing is sent. initializeProvider must run first, and getChannelByName reads a
 * channel cache that only getActiveConversationsMethod fills, so channel requests depend on active
 * conversations having been fetched. Message loading waits for a channel to reach the ALL
 * synchronization status by polling on the calling thread's looper; once polling gives up, it
 * hands over through a static flag and channel name that onSynchronizationChanged checks. Incoming
 * messages and user updates are forwarded as Weex global events, and user attributes can pull this
 * client into the channel assigned to its "cliId".
 */
package es.obnotix.staychat.chatModule.chatProviders;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.taobao.weex.WXSDKInstance;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.Channels;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Members;
import com.twilio.chat.Message;
import com.twilio.chat.Messages;
import com.twilio.chat.StatusListener;
import com.twilio.chat.User;

import es.obnotix.stayWeex.appframework.sr.utils.Logger;
import es.obnotix.stayWeex.appframework.sr.utils.UtilsSr;
import es.obnotix.staychat.chatModule.ChatModuleProviderProtocol;
import es.obnotix.staychat.chatModule.chatProviders.twilio.ChatClientManager;
import es.obnotix.staychat.chatModule.chatProviders.twilio.channels.ChannelManager;
import es.obnotix.staychat.chatModule.chatProviders.twilio.channels.LoadChannelListener;
import es.obnotix.staychat.chatModule.chatProviders.twilio.listeners.TaskCompletionListener;
import es.obnotix.staychat.chatModule.chatProviders.twilio.model.ChatConversation;
import es.obnotix.staychat.chatModule.chatProviders.twilio.model.ChatMember;
import es.obnotix.staychat.chatModule.chatProviders.twilio.model.ChatMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object both answers protocol requests and receives Twilio callbacks. It registers itself as
 * a listener on each channel whose messages are requested, and with the channel manager before
 * channels are loaded.
 */
public class TwilioProvider implements ChatModuleProviderProtocol, ChatClientListener, ChannelListener{

    static final String TAG = "TWILIO_CHAT";
    /**
     * Members of the current getUsersInConversation request already handled, whether subscribed,
     * failed or skipped; the reply goes out when it equals the member count. Being static, it is
     * one counter shared by all requests.
     */
    private static int countUsersConversation;
    /**
     * Progress of the delayed sync checks in retryLoadingMessages: reset to 0 by
     * checkChannelAndLoadMessages, raised by each retry call, and set to 6 once messages have been
     * loaded from a retry.
     */
    private static int retryMessages;
    /**
     * Delayed entry attempts made by populateChannelsFromEnter since enterConversation last reset
     * it to 0.
     */
    private static int retryPopulated;

    /**
     * Set by initializeProvider and returned by get(); null until initializeProvider has run.
     */
    private static TwilioProvider instance;
    /**
     * Unique name of the channel whose messages were last requested, or empty for none.
     * onSynchronizationChanged runs a forced load only for a channel with this name.
     */
    private static String currentMessagesConversation = "";
    /**
     * Set when retryLoadingMessages runs out of checks, so that the recorded channel's next ALL
     * synchronization loads its messages. It is cleared by getConversationMessages and when that
     * forced load starts.
     */
    private static boolean forceMessagesUpdate;

    /**
     * Token given to initChatClient or setTwilioToken; refreshToken hands its token straight to
     * the client and leaves this field as it was.
     */
    String twilioToken = "";
    /**
     * User JSON from initChatClient or updateUserData. autoInviteIfNotMember reads its "cliId" and
     * passes the whole object as contact attributes when entering a conversation.
     */
    private JSONObject userData;
    /**
     * Created by initializeProvider; most requests reach the ChatClient through it, and that
     * client is null until a connection has been made.
     */
    private ChatClientManager chatClientManager;
    /**
     * Shared channel manager taken in initializeProvider; it loads, joins, creates and invites to
     * channels and renews tokens on behalf of this class.
     */
    private ChannelManager channelManager;
    /**
     * Cache searched by getChannelByName. It starts empty and only getActiveConversationsMethod
     * replaces it, so channel-based requests find nothing before active conversations have been
     * fetched at least once.
     */
    private List<Channel> listSubscribedChannels;
    public static boolean enterConversationCall;


    /**
     * Delay in milliseconds before each attempt made by populateChannelsFromEnter.
     */
    private final int ENTER_TIME = 2500;

    /**
     * Receiver of every response, set by either initialize method. Callbacks call it without a
     * null check, so one of those methods has to run first.
     */
    ChatModuleProviderOutputProtocol chatModuleProviderOutputProtocol = null;
    /**
     * Weex instance from initChatClient, target of the "messageReceived" and "userUpdated" global
     * events. It is null-checked before each fire, so events arriving before initChatClient are
     * dropped.
     */
    private WXSDKInstance mInstance;

    public static TwilioProvider get() {
        return instance;
    }

    public ChatClientManager getChatClientManager() {
        return chatClientManager;
    }
    public String getTwilioToken() {
        return twilioToken;
    }
    public JSONObject getUserData() {
        return userData;
    }
    public void setTwilioToken(String twilioToken) {
        this.twilioToken = twilioToken;
    }
    public void setChatClientManager(ChatClientManager chatClientManager) {
        this.chatClientManager = chatClientManager;
    }

    public ChatModuleProviderOutputProtocol getChatModuleProviderOutputProtocol(){
        return chatModuleProviderOutputProtocol;
    }

    /**
     * Stores only the output receiver. Unlike initializeProvider, it creates no client manager,
     * channel manager or channel cache, and does not set the instance returned by get().
     */
    public void initializeBasicProvider(Context appContext, ChatModuleProviderOutputProtocol output){
        this.chatModuleProviderOutputProtocol = output;
    }

    /**
     * Builds the client manager, the empty channel cache and the channel manager reference.
     * initChatClient does nothing without the client manager, so this call has to come first.
     */
    public void initializeProvider(Context appContext, ChatModuleProviderOutputProtocol output){
        Logger.debugSR1_Basic(TAG,"--TwilioProvider-- pre initializeProvider initChatClient");
        this.chatModuleProviderOutputProtocol = output;
        // Although written through this, the assignment sets the static field that get() returns.
        this.instance = this;
        this.listSubscribedChannels = new ArrayList<Channel>();
        this.chatClientManager = new ChatClientManager(appContext);
        this.channelManager = ChannelManager.getInstance();
        Logger.debugSR1_Basic(TAG,"--TwilioProvider-- post initializeProvider initChatClient");
    }

    /**
     * Stores the Weex instance, the token and the user data (only when non-null), then connects.
     * Success and failure both end in responseInitChatClient, so the caller gets one answer either
     * way; with no client manager, nothing is sent.
     */
    @Override
    public void initChatClient(JSONObject userData, String tokenTwilio, Context appContext, WXSDKInstance instance) {
        this.mInstance = instance;

        Logger.debugSR1_Basic(TAG,"--TwilioProvider-- onConnectionStateChange initChatClient listeningInitChatClient");
        this.twilioToken = tokenTwilio;
        if (userData!=null){
            this.userData = userData;
        }
        if (getChatClientManager() != null) {
            getChatClientManager().connectClient(tokenTwilio, new TaskCompletionListener<Void, String>() {
                @Override
                public void onSuccess(Void o) {
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- initChatClient listeningInitChatClient: SUCCESS");
                    setChatClientManager(getChatClientManager());
                    // After a successful connect, a connection state whose value differs from 1
                    // makes the channel manager renew the token with no listener.
                    // responseInitChatClient is sent without waiting for that renewal.
                    if (getChatClientManager().getChatClient()!=null){
                        int connectionState = getChatClientManager().getChatClient().getConnectionState().getValue();
                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onConnectionStateChange initChatClient onSynchronizationChanged getConnectionState: "+connectionState);
                        if (connectionState!=1){
                            channelManager.updateToken(null);
                        }
                    }
                    chatModuleProviderOutputProtocol.responseInitChatClient();
                }
                @Override
                public void onError(String errorMessage) {
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- initChatClient: ERROR");
                    chatModuleProviderOutputProtocol.responseInitChatClient();
                }
            });
        }
    }

    /**
     * Runs the shutdown and the clearing of the client later, on the looper of the calling thread;
     * new Handler() requires that thread to have a Looper.
     */
    private void closeChatClient() {
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- closeChatClient");
        Handler mainHandler = new Handler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                chatClientManager.shutdown();
                getChatClientManager().setChatClient(null);
            }
        });
    }

    /**
     * Returns the first channel in the given list whose unique name equals channelName, or null
     * for a null or empty list or no match. Unlike getChannelByName, it ignores SIDs and the
     * cache.
     */
    public Channel getChannelFromCM(List<Channel> subscribedChannels , final String channelName){
        if (subscribedChannels!=null && subscribedChannels.size()>0){
            for (int i=0 ; i<subscribedChannels.size(); i++){
                Channel channel = subscribedChannels.get(i);
                if (channel.getUniqueName().equals(channelName)){
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * Fetches the channel by name, joins it through the channel manager, then replies with the
     * members whose identity contains "cmsUser". Every member is counted once when handled, and
     * only the one that brings the count to the total sends the list. Example: with three members,
     * one plain and two cmsUser, the plain one counts 1 inside the loop. The two user lookups
     * finish later, and whichever returns second brings the count to 3 and sends.
     */
    @Override
    public void getUsersInConversation(final String channelName) {
        Logger.debugSR1_Basic(TAG,"--TwilioProvider-- getUsersInConversation: "+channelName);

        // A missing client gets the same "Channel not found" error as a missing channel list.
        if (getChatClientManager().getChatClient()!=null) {
            Channels channels = getChatClientManager().getChatClient().getChannels();
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation: " + channelName + " : channels");
            if (channels != null) {
                // The lookup goes to the client by name, so the channel does not have to be in
                // listSubscribedChannels.
                channels.getChannel(channelName, new CallbackListener<Channel>() {
                    @Override
                    public void onSuccess(final Channel channelAux) {
                        String uniqueName = channelAux.getUniqueName();
                        // An empty unique name ends the request with no response at all.
                        if (UtilsSr.checkStr(uniqueName)){
                            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation getChannel: "+uniqueName);
                            // Members are read only after the join succeeds; a failed join is only
                            // logged and no response is sent.
                            channelManager.joinChannelWithCompletion(channelAux, true, new StatusListener() {
                                @Override
                                public void onSuccess() {
                                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation joinChannelWithCompletion SUCCESS 1");
                                    Members members = channelAux.getMembers();
                                    List<Member> membersList = null;
                                    if (members!=null){
                                        membersList = members.getMembersList();
                                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation joinChannelWithCompletion SUCCESS 2");
                                    }

                                    if (members!=null && membersList!=null){
                                        final List<User>arrayUsers = new ArrayList();
                                        // Reset before the loop because the counter is static and
                                        // shared with earlier requests.
                                        countUsersConversation = 0;
                                        // Captured once so every callback compares against the
                                        // same total.
                                        final int memberListSize = membersList.size();
                                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation joinChannelWithCompletion SUCCESS 3");
                                        if (memberListSize>0){
                                            for (int i=0 ; i < memberListSize ; i++){
                                                final Member member = membersList.get(i);
                                                final String identity = member.getIdentity();
                                                // Only identities containing "cmsUser" are looked up
                                                // and subscribed; all other members count as handled
                                                // but are not listed.
                                                if (identity!=null && identity.contains("cmsUser")){
                                                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation joinChannelWithCompletion SUCCESS CMS 4: "+ identity);
                                                    member.getAndSubscribeUser(new CallbackListener<User>() {
                                                        @Override
                                                        public void onSuccess(User user) {

                                                            countUsersConversation++;
                                                            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation getAndSubscribeUser SUCCESS CMS 5");

                                                            // Each subscribed user may move this client into the
                                                            // channel named in that user's "invited" attribute.
                                                            autoInviteIfNotMember(user);

                                                            arrayUsers.add(user);
                                                            // The check is equality, so only the callback that
                                                            // makes the count reach the total replies.
                                                            if (countUsersConversation == memberListSize){
                                                                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation getAndSubscribeUser SUCCESS CMS 6");
                                                                ArrayList<ChatMember> arrayChatUsers = conversationMembers(arrayUsers);
                                                                chatModuleProviderOutputProtocol.responseGetUsersInConversationCallback(arrayChatUsers.toString());
                                                            }
                                                        }
                                                        @Override
                                                        public void onError(ErrorInfo errorInfo) {
                                                            if (identity!=null){
                                                                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation getAndSubscribeUser ERR CMS 1 "+identity);
                                                            }
                                                            else{
                                                                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation getAndSubscribeUser ERR CMS 11 no identity");
                                                            }
                                                            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation getAndSubscribeUser ERR CMS 12: "+errorInfo.toString());
                                                            // A failed lookup still counts, so the reply is
                                                            // still sent; the users that could not be fetched
                                                            // are simply absent from the list.
                                                            countUsersConversation++;
                                                            if (countUsersConversation == memberListSize){
                                                                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation getAndSubscribeUser ERR CMS 2");
                                                                ArrayList<ChatMember> arrayChatUsers = conversationMembers(arrayUsers);
                                                                chatModuleProviderOutputProtocol.responseGetUsersInConversationCallback(arrayChatUsers.toString());
                                                            }
                                                        }
                                                    });
                                                }
                                                else{
                                                    // Counted synchronously in the loop; if no member is
                                                    // a cmsUser, the last loop pass sends an empty list.
                                                    countUsersConversation++;
                                                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation joinChannelWithCompletion ERR NO-CMS 1: "+member.getIdentity());
                                                    if (countUsersConversation == memberListSize){
                                                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation joinChannelWithCompletion ERR NO-CMS 2");
                                                        ArrayList<ChatMember> arrayChatUsers = conversationMembers(arrayUsers);
                                                        chatModuleProviderOutputProtocol.responseGetUsersInConversationCallback(arrayChatUsers.toString());
                                                    }
                                                }
                                            }
                                        }
                                        else{
                                            // A channel with zero members gets an error object
                                            // instead of an empty list.
                                            JSONObject o = new JSONObject();
                                            try {
                                                o.put("error", "members in channel not found");
                                                chatModuleProviderOutputProtocol.responseGetUsersInConversationCallback(o.toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    else{
                                        // Reached when the channel's members or their list is
                                        // null.
                                        JSONObject o = new JSONObject();
                                        try {
                                            o.put("error", "Error initializing, please reload");
                                            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation joinChannelWithCompletion ERR 1");
                                            chatModuleProviderOutputProtocol.responseGetUsersInConversationCallback(o.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation joinChannelWithCompletion ERR 3 "+errorInfo.toString());
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation getChannel: onError: "+errorInfo.toString()+" channel: "+channelName);
                        JSONObject o = new JSONObject();
                        try {
                            o.put("error", "Channel not found");
                            chatModuleProviderOutputProtocol.responseGetUsersInConversationCallback(o.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation getClient: NOCLIENT or NOCHANNELS");
                final JSONObject o = new JSONObject();
                try {
                    o.put("error", "Channel not found");
                    chatModuleProviderOutputProtocol.responseGetUsersInConversationCallback(o.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUsersInConversation getClient: NOCLIENT or NOCHANNELS");
            final JSONObject o = new JSONObject();
            try {
                o.put("error", "Channel not found");
                chatModuleProviderOutputProtocol.responseGetUsersInConversationCallback(o.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enters the channel that the given user's attributes assign to this client's id, without a
     * callback to the caller. userData must hold an int "cliId"; a missing key or null userData
     * leaves -1 and nothing happens. The user's "invited" value is read as a string and parsed as
     * a JSON object keyed by client id, with channel names as values. Example: with cliId 42 and
     * invited {"42":"room-a","7":"room-b"}, the client enters "room-a" and "7" is only logged.
     */
    public void autoInviteIfNotMember(User user) {
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- autoInviteIfNotMember");
        int myCliId = -1;
        try {
            myCliId = getUserData().getInt("cliId");
        } catch(Exception e){ e.printStackTrace(); }
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- autoInviteIfNotMember myCliId: "+myCliId);
        JSONObject attributes = null;
        try {
            // A missing or unparseable "invited" value leaves attributes null, and the loop is
            // skipped.
            attributes = new JSONObject(user.getAttributes().getString("invited"));
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- autoInviteIfNotMember getAttributes "+attributes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (myCliId!=-1 && attributes != null) {
            Iterator<String> iter = attributes.keys();
            while (iter.hasNext()) {
                // The try wraps each key on its own, so a non-numeric key only skips itself and
                // the loop goes on.
                try {
                    int cliId = Integer.parseInt(iter.next());
                    if (myCliId!=-1 && cliId == myCliId){
                        String nameChannel = attributes.getString(String.valueOf(cliId));
                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- autoInviteIfNotMember cliId: "+cliId+" myCliId: "+myCliId+" nameChannel: "+nameChannel);
                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- autoInviteIfNotMember to enterConversation");
                        // Passes userData as contact attributes, the user's attributes as agent
                        // attributes, and false, so no responseEnterConversation is sent.
                        enterConversation(nameChannel, getUserData(), user.getAttributes() , false );
                    }
                    else{
                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- autoInviteIfNotMember cliId: "+cliId+" myCliId: "+myCliId+" not found");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps Twilio messages to ChatMessage in the same order; null or empty input gives an empty
     * list, never null.
     */
    public ArrayList<ChatMessage> conversationMessages(List<Message> array){
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- conversationMessages");
        if (array!=null && array.size()>0){
            final ArrayList messagesArray = new ArrayList<ChatMessage>();
            for (int i=0; i < array.size(); i++){
                final Message message = array.get(i);
                ChatMessage m = setChatMessage(message);
                messagesArray.add(m);
            }
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- conversationMessages array: "+messagesArray.toString());
            return messagesArray;
        }
        else{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- conversationMessages no messages");
            return new ArrayList<ChatMessage>();
        }
    }

    /**
     * Maps users to ChatMember in order; null or empty input gives an empty list, never null.
     */
    public ArrayList<ChatMember> conversationMembers(List<User> array){
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- conversationMembers");
        if (array!=null && array.size()>0){
            final ArrayList membersArray = new ArrayList<ChatMember>();
            for (int i=0; i < array.size(); i++){
                final User user = array.get(i);
                ChatMember cm = setChatMember(user);
                membersArray.add(cm);
                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- conversationMembers chatmember: "+cm.getIdentity()+" online: "+cm.isOnline());
                // "onlineStatus" is read only for the log. A missing attribute or null attributes
                // are swallowed, and the member stays in the list.
                try {
                    String isOnlineAttribute = cm.getAttributes().getString("onlineStatus");
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- conversationMembers chatmember isOnlineAttribute: "+isOnlineAttribute);
                }catch(Exception e){}
                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- conversationMembers chatmember: "+cm.getIdentity()+" online: "+cm.isOnline());
            }
            return membersArray;
        }
        else{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- conversationMembers no users");
            return new ArrayList<ChatMember>();
        }
    }

    /**
     * Waits ENTER_TIME on the calling thread's looper, then enters the conversation if a client
     * exists, or schedules itself again. Trace from enterConversation's reset to 0: the runs at
     * 2.5, 5 and 7.5 s raise the counter to 1, 2 and 3 and reschedule. The run at 10 s raises it
     * to 4 and stops, and the request is dropped with no response.
     */
    public void populateChannelsFromEnter(final String channelName, final JSONObject contactAtributes, final JSONObject agentAtributes, final boolean callBackToJS){
        Handler mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getChatClientManager()!=null && getChatClientManager().getChatClient()!=null){
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- populateChannels in populateChannelsFromEnter");
                    // Set just before entering, so the public flag records that a delayed attempt
                    // reached populateChannels.
                    enterConversationCall = true;
                    populateChannels(true, channelName, contactAtributes, agentAtributes, callBackToJS);
                }
                else{
                    retryPopulated++;
                    if (retryPopulated<4){
                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- populateChannelsFromEnter retry");
                        populateChannelsFromEnter(channelName, contactAtributes, agentAtributes, callBackToJS);
                    }
                }
            }
        }, ENTER_TIME);
    }

    /**
     * With a client ready, the channel is entered at once. Otherwise the retry counter is reset
     * and entry is tried on a 2.5 s schedule, at most four times.
     */
    @Override
    public void enterConversation(String conversationName, JSONObject contactAtributes, JSONObject agentAtributes, boolean callBackToJS) {
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- enterConversation");
        if (getChatClientManager()!=null && getChatClientManager().getChatClient()!=null){
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- enterConversation to populateChannels");
            populateChannels(true, conversationName, contactAtributes, agentAtributes, callBackToJS);
        }
        else{
            retryPopulated = 0;
            populateChannelsFromEnter(conversationName, contactAtributes, agentAtributes, callBackToJS);
        }
    }

    @Override
    public void updateUserData(String userData) {
        try {
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- updateUserData1: "+userData);
            this.userData = new JSONObject(userData);
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- updateUserData2: "+this.userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getActiveConversationsWithCallback() {
        if (getChatClientManager()!=null && getChatClientManager().getChatClient()!=null){
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getActiveConversationsWithCallback with client");

            int connectionState = getChatClientManager().getChatClient().getConnectionState().getValue();
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onConnectionStateChange onSynchronizationChanged getActiveConversationsWithCallback: "+connectionState);
            if (connectionState != 1){
                channelManager.updateToken(new StatusListener() {
                    @Override
                    public void onSuccess() {
                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onConnectionStateChange onSynchronizationChanged getActiveConversationsMethod SUCCESS_PROMISE");
                        getActiveConversationsMethod();
                    }
                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onConnectionStateChange onSynchronizationChanged getActiveConversationsMethod ERR_PROMISE");
                        getActiveConversationsMethod();
                    }
                });
            }
            else{
                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onConnectionStateChange onSynchronizationChanged getActiveConversationsMethod NOT_NECCESARY_PROMISE");
                getActiveConversationsMethod();
            }
        }
        else{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getActiveConversationsWithCallback with NO client");
            JSONObject o = new JSONObject();
            try {
                o.put("error", "NOT_READY");
                Log.i("no chat client: ", o.toString());
                chatModuleProviderOutputProtocol.responseGetActiveConversations(o.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the client's subscribed channels as conversations ("[]" when none), then replaces the
     * cache that getChannelByName reads. Both calls in this class come from the branch where the
     * client is non-null; this method uses the client without checking. The cache is replaced only
     * after the response has been handed to the output.
     */
    public void getActiveConversationsMethod(){
        List<Channel> array = getChatClientManager().getChatClient().getChannels().getSubscribedChannels();
        final ArrayList conversations = chatConversations(array);
        if (conversations!=null && conversations.size()>0){
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getActiveConversationsWithCallback to responseGetActiveConversations");
            chatModuleProviderOutputProtocol.responseGetActiveConversations(conversations.toString());
        }
        else{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getActiveConversationsWithCallback no conversationsList");
            chatModuleProviderOutputProtocol.responseGetActiveConversations("[]");
        }
        // Channels that are null or have an empty unique name are left out of the cache.
        List<Channel> arrayAux = new ArrayList<Channel>();
        for (int i = 0; i<array.size(); i++){
            Channel c = array.get(i);
            if (c!=null && UtilsSr.checkStr(c.getUniqueName())){
                arrayAux.add(c);
            }
        }
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getActiveConversationsWithCallback refresh, size: "+ arrayAux.size());
        listSubscribedChannels = arrayAux;
    }

    /**
     * Maps each channel to a ChatConversation in order; the inner key loop only logs attribute
     * keys. Null or empty input gives an empty list.
     */
    public ArrayList<ChatConversation> chatConversations(List<Channel>array){
        if (array!=null && array.size()>0){
            final ArrayList conversationArray = new ArrayList<ChatConversation>();
            for (int i=0; i < array.size(); i ++){
                final Channel channel = array.get(i);
                ChatConversation conversation = setChatConversation(channel);
                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- chatConversations CONVERSATION: "+conversation.getUniqueName());

                Iterator<?> keys = conversation.getAttributes().keys();
                while(keys.hasNext() ) {
                    String key = (String)keys.next();
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- keys from conversation "+conversation.getUniqueName()+" : "+key);
                }

                conversationArray.add(conversation);
            }
            return conversationArray;
        }
        else{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- chatConversations no channels");
            return new ArrayList<ChatConversation>();
        }
    }

    @Override
    public void getConversationMessages(final String channelName) {
        Logger.debugSR1_Basic(TAG, "getConversationMessages onSynchronizationChanged");
        // Clears any forced reload left pending by an earlier request before recording this one.
        forceMessagesUpdate = false;
        currentMessagesConversation = "";
        final Channel channel = getChannelByName(channelName);
        if (channel!=null){
            currentMessagesConversation = channel.getUniqueName();
            Channel.SynchronizationStatus SYNC = channel.getSynchronizationStatus();
            Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged pre addListener()");
            Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged pre addListener() SYNC status "+SYNC+" , ALL IS 3");
            channel.removeListener(this); // once per channel, however often its messages are asked for
            channel.addListener(this); // receive this channel's events, e.g. onSynchronizationChanged
            Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged post addListener()");
            Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged CHANNEL status: "+channel.getStatus() +" , JOINED IS 1");
            Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged SYNC status: "+SYNC.getValue()+" , ALL IS 3");
            if (SYNC.getValue()==Channel.SynchronizationStatus.ALL.getValue()){
                Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged loadMessages 1");
                loadMessages(channel, channelName);
            }
            else{
                Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged loadMessages 2 retries");
                checkChannelAndLoadMessages(channel, channelName);
            }
        }
        else {
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getConversationMessages ERR 4");
            chatModuleProviderOutputProtocol.responseGetConversationMessagesCallBack("[]");
        }
    }

    /**
     * Resets the retry counter. If the channel already has a Messages object, it loads right away
     * even though the status is not ALL. Otherwise it waits 2 s, then loads if the status has
     * reached ALL, or hands over to retryLoadingMessages.
     */
    public void checkChannelAndLoadMessages(final Channel channel, final String channelName){
        Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged loadMessages 3 OK");
        Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged loadMessages 3 OK CHANNEL status: "+channel.getStatus() +" , JOINED IS 1");
        retryMessages = 0;
        if (channel.getMessages()!=null){
            Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged checkChannelAndLoadMessages NOT NULL, new loadMessages");
            loadMessages(channel, channelName);
        }
        else{
            Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged checkChannelAndLoadMessages NULL");
            Handler mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (channel.getSynchronizationStatus().getValue()==Channel.SynchronizationStatus.ALL.getValue()){
                        Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged checkChannelAndLoadMessages first try");
                        loadMessages(channel, channelName);
                    }
                    else{
                        Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged checkChannelAndLoadMessages first try ERR, no ALL yet");
                        retryLoadingMessages(channel, channelName);
                    }
                }
            }, 2000);
        }
    }

    /**
     * Each call raises the counter; while it stays below 5, a check is scheduled 2 s later on the
     * calling thread's looper. Trace from 0: the calls that reach 1, 2, 3 and 4 each schedule a
     * check. The call that reaches 5 schedules nothing and sets forceMessagesUpdate, leaving the
     * load to onSynchronizationChanged. With the first 2 s wait in checkChannelAndLoadMessages,
     * this gives about 10 s of polling.
     */
    public void retryLoadingMessages(final Channel channel, final String channelName){
        retryMessages++;
        if (retryMessages < 5){
            Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged loadMessages retry: "+retryMessages);
            Handler mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        Channel.SynchronizationStatus status = channel.getSynchronizationStatus();
                        Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged retryLoadingMessages status SYNC: "+status.getValue()+" retry: "+retryMessages);
                        // Setting the counter to 6 marks the messages as loaded from a retry; the
                        // load goes ahead only while the counter is not 6.
                        if (status.getValue() == Channel.SynchronizationStatus.ALL.getValue() && retryMessages!=6){
                            Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged retryLoadingMessages loadMessages");
                            retryMessages = 6;
                            loadMessages(channel, channelName);
                        }
                        else{
                            Logger.debugSR1_Basic(TAG, "onConnectionStateChange onSynchronizationChanged retryLoadingMessages loadMessages retry again");
                            retryLoadingMessages(channel, channelName);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }, 2000);
        }
        else{
            forceMessagesUpdate = true;
        }
    }

    /**
     * Fetches the last 50 messages and replies with their list. It replies "[]" when the channel
     * has no Messages object or the fetch fails. An exception thrown here is only printed, so that
     * path sends nothing.
     */
    public void loadMessages(Channel channel, final String channelName){
        try{
            Messages messages = channel.getMessages();
            if (messages!=null){
                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getConversationMessages calling "+channelName);
                messages.getLastMessages(50, new CallbackListener<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messagesTwilio) {
                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getConversationMessages OK channelName: "+channelName);
                        ArrayList array = conversationMessages(messagesTwilio);
                        if (array!=null){
                            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getConversationMessages OK");
                            chatModuleProviderOutputProtocol.responseGetConversationMessagesCallBack(array.toString());
                        }
                        else{
                            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getConversationMessages ERR 1");
                            chatModuleProviderOutputProtocol.responseGetConversationMessagesCallBack("[]");
                        }
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getConversationMessages ERR 2: "+errorInfo.toString());
                        chatModuleProviderOutputProtocol.responseGetConversationMessagesCallBack("[]");
                    }
                });
            }
            else{
                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getConversationMessages ERR 3");
                chatModuleProviderOutputProtocol.responseGetConversationMessagesCallBack("[]");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Searches the cached channels in order; a channel matches by unique name or by SID, and the
     * first match wins. Returns null when the cache is empty or nothing matches.
     */
    public Channel getChannelByName(final String channelName){
        List<Channel> subscribedChannels = listSubscribedChannels;
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getChannelByName");
        if (subscribedChannels!=null && subscribedChannels.size()>0){
            for (int i= 0; i < subscribedChannels.size(); i ++){
                if (channelName.equals(subscribedChannels.get(i).getUniqueName()) || channelName.equals(subscribedChannels.get(i).getSid())){
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getChannelByName: "+subscribedChannels.get(i));
                    return subscribedChannels.get(i);
                }
            }
        }
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getChannelByName no channel: "+channelName);
        return null;
    }

    /**
     * The index is the number of messages the caller already shows, the latest ones. For example,
     * 50 shown messages means the 50 messages before the latest 50. A null or empty array gives
     * index 0.
     */
    @Override
    public void getConversationPreviousPage(final String channelName, JSONArray previousConversation) {

        int index = 0;
        if (previousConversation!=null && previousConversation.length() > 0){
            index = previousConversation.length();
        }
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getConversationPreviousPage index: "+index);
        final int finalIndex = index;

        Channel channel = getChannelByName(channelName);
        if (channel!=null){
            Messages messages = channel.getMessages();
            if (messages!=null){
                // Requests the newest index+50 messages, keeps the front of the list and drops the
                // last index entries, which the caller already has. Example: with 50 shown and 70
                // in the channel, 100 are requested, 70 come back and the first 20 are sent. With
                // 30 in the channel, max(0, 30 - 50) is 0 and "[]" is sent.
                messages.getLastMessages(finalIndex + 50, new CallbackListener<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messagesTwilio) {
                        ArrayList array = conversationMessages(messagesTwilio.subList(0, Math.max(0, messagesTwilio.size() - finalIndex)));
                        if (array!=null){
                            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getConversationPreviousPage index: "+finalIndex+" OK");
                            chatModuleProviderOutputProtocol.responseGetConversationPreviousPageCallBack(array.toString());
                        }
                        else{
                            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getConversationPreviousPage index: "+finalIndex+" ERROR 1");
                            chatModuleProviderOutputProtocol.responseGetConversationPreviousPageCallBack("[]");
                        }
                    }
                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getConversationPreviousPage index: "+finalIndex+" ERROR 2: "+errorInfo.toString());
                        chatModuleProviderOutputProtocol.responseGetConversationPreviousPageCallBack("[]");
                    }
                });
            }
            else{
                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getConversationPreviousPage index: "+index+" ERROR 3");
                chatModuleProviderOutputProtocol.responseGetConversationPreviousPageCallBack("[]");
            }
        }
        else{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getConversationPreviousPage index: "+index+" ERROR 4");
            chatModuleProviderOutputProtocol.responseGetConversationPreviousPageCallBack("[]");
        }
    }

    @Override
    public void sendMessageToConversation(final String channelName, String message) {
        final Channel channel = getChannelByName(channelName);
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- sendMessageToConversation to "+channelName);
        if (UtilsSr.checkStr(message) && channel!=null){

            final String ERROR = "Error no chat sent";
            String body = "";
            try {
                JSONObject o = new JSONObject();
                o.put("text", message);
                body = o.toString();
            } catch (Exception e){ e.printStackTrace(); }
            Messages msgs = channel.getMessages();
            Message.Options options = Message.options().withBody(body);
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- sendMessageToConversation presend");
            if (msgs!=null){
                msgs.sendMessage(options, new CallbackListener<Message>() {
                    @Override
                    public void onSuccess(Message message) {
                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- sendMessageToConversation OK");
                        chatModuleProviderOutputProtocol.responseSendMessageToConversationCallBack(setChatMessage(message).toString());
                        autoInviteFromMessageSent(channel);
                    }
                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- sendMessageToConversation ERR 1 "+errorInfo.toString());
                        JSONObject o = new JSONObject();
                        try {
                            o.put("error", ERROR);
                            chatModuleProviderOutputProtocol.responseSendMessageToConversationCallBack(o.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            else{
                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- sendMessageToConversation ERR 0 msg null");
                final JSONObject o = new JSONObject();
                try {
                    o.put("error", ERROR);
                    chatModuleProviderOutputProtocol.responseSendMessageToConversationCallBack(o.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- sendMessageToConversation ERR 2");
            final String ERROR = "Error no chat sent";
            final JSONObject o = new JSONObject();
            try {
                o.put("error", ERROR);
                chatModuleProviderOutputProtocol.responseSendMessageToConversationCallBack(o.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setTyping(String conversationName) {
        Channel channel = getChannelByName(conversationName);
        if (channel!=null){
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- setTyping "+conversationName);
            channel.typing();
            chatModuleProviderOutputProtocol.responseSetTypingCallBack();
        }
        else{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- setTyping NO CHANNEL");
        }
    }

    @Override
    public void markMessagesAsRead(String channelName) {
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- markMessagesAsRead: "+channelName);
        Channel channel = getChannelByName(channelName);
        if (channel!=null){
            Messages messages = channel.getMessages();
            if (messages!=null){
                messages.setAllMessagesConsumedWithResult(new CallbackListener<Long>() {
                    @Override
                    public void onSuccess(Long aLong) {
                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- markMessagesAsRead OK");
                        chatModuleProviderOutputProtocol.responseMarkMessagesAsReadCallBack(aLong.intValue());
                    }
                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- markMessagesAsRead ERR "+errorInfo.toString());
                        chatModuleProviderOutputProtocol.responseMarkMessagesAsReadCallBack(0);
                    }
                });
            }
            else{
                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- markMessagesAsRead NO MESSAGES");
            }
        }
        else{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- markMessagesAsRead NO CHANNEL");
        }
    }

    @Override
    public void getUnreadMessages(final String channelName) {
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUnreadMessages: "+channelName);
        Channel channel = getChannelByName(channelName);
        if (channel!=null){

            channel.getUnconsumedMessagesCount(new CallbackListener<Long>() {
                @Override
                public void onSuccess(final Long unconsumedMessages) {
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUnreadMessages OK::  "+unconsumedMessages+" "+unconsumedMessages.intValue()+" in channel: "+channelName);
                    chatModuleProviderOutputProtocol.responseGetUnreadMessagesCallBack(unconsumedMessages.intValue());
                }
                @Override
                public void onError(ErrorInfo errorInfo) {
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUnreadMessages ERR 1 from: "+channelName+" : "+errorInfo.toString());
                }
            });
        }
        else{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getUnreadMessages NO CHANNEL");
        }
    }

    @Override
    public void leaveConversation(String conversationName) {
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- leaveConversation: "+conversationName);
        Channel channel = getChannelByName(conversationName);
        if (channel!=null){
            channel.leave(new StatusListener() {
                @Override
                public void onSuccess() {
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- leaveConversation OK");
                    chatModuleProviderOutputProtocol.responseLeaveConversationCallBack("OK");
                }
                @Override
                public void onError(ErrorInfo errorInfo) {
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- leaveConversation ERR 1: "+errorInfo.toString());
                }
            });
        }
        else{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- leaveConversation NO CHANNEL");
        }
    }

    @Override
    public void getIdentityWithCallback() {
        if (getChatClientManager().getChatClient() != null && getChatClientManager().getChatClient().getUsers()!=null && getChatClientManager().getChatClient().getUsers().getMyUser()!=null && getChatClientManager().getChatClient().getUsers().getMyUser().getAttributes()!=null){
            String myAttributes = getChatClientManager().getChatClient().getUsers().getMyUser().getAttributes().toString();
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getIdentityWithCallback OK");
            chatModuleProviderOutputProtocol.responseGetIdentityCallBack(myAttributes);
        }
        else {
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getIdentityWithCallback ERR");
        }
    }

    /**
     * Registers this object as the channel manager's listener, loads the channels, and once they
     * are loaded joins or creates channelName with both attribute sets. Both callers in this class
     * pass enterToChannel as true. Only a successful join with callBackToJS reports the entered
     * conversation; errors are only logged, and with no client nothing happens.
     */
    private void populateChannels(final boolean enterToChannel, final String channelName, final JSONObject contactAtributes, final JSONObject agentAtributes, final boolean callBackToJS) {
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- populateChannels");
        if (getChatClientManager().getChatClient()!=null){
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- populateChannels call to");
            channelManager.setChannelListener(this);
            channelManager.populateChannels(new LoadChannelListener() {
                @Override
                public void onChannelsFinishedLoading(List<Channel> channels) {
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- populateChannels onfinish enterToChannel: "+enterToChannel+" channelName: "+channelName);
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- populateChannels onfinish contact: "+contactAtributes+" agent: "+agentAtributes);
                    if (enterToChannel){
                        channelManager.joinOrCreateGeneralChannelWithCompletion(channelName, contactAtributes, agentAtributes, new StatusListener() {

                            @Override
                            public void onSuccess() {
                                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- populateChannels joinOrCreateGeneralChannelWithCompletion OK, callBackToJS: "+callBackToJS);
                                if (callBackToJS){
                                    enterToGeneralChannel();
                                }
                            }

                            @Override
                            public void onError(ErrorInfo errorInfo) {
                                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- populateChannels joinOrCreateGeneralChannelWithCompletion ERR: "+errorInfo.toString());
                            }
                        });
                    }
                }
            });
        }
        else {
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- populateChannels no client");
        }
    }

    /**
     * Reports whichever channel the channel manager returns as its general channel; nothing is
     * sent when that is null.
     */
    private void enterToGeneralChannel() {
        Channel general = channelManager.getGeneralChannel();
        if (general!=null){
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- enterToGeneralChannel name: "+general.getUniqueName());
            ChatConversation conversation = setChatConversation(general);
            chatModuleProviderOutputProtocol.responseEnterConversation(conversation.toString());
        }
        else {
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- enterToGeneralChannel no channel");
        }
    }

    /**
     * Copies the body, author and creation-date string, each only when non-null, so absent fields
     * keep ChatMessage's defaults.
     */
    private ChatMessage setChatMessage(Message msg){
        ChatMessage chatMsg = new ChatMessage();

        String body = msg.getMessageBody();
        if (body!=null){
            chatMsg.setBody(body);
        }
        String author = msg.getAuthor();
        if (author!=null){
            chatMsg.setAuthor(author);
        }
        String timestamp = msg.getDateCreated();
        if (timestamp!=null){
            chatMsg.setTimestamp(timestamp);
        }
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- setChatMessage: ");
        return chatMsg;
    }

    /**
     * Copies identity and attributes when they are non-null, plus the online flag.
     */
    private ChatMember setChatMember(User u){

        ChatMember chatUser = new ChatMember();
        String identity = u.getIdentity();
        if (identity!=null){
            chatUser.setIdentity(identity);
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- setChatMember identity: "+identity);
        }
        JSONObject attributes = u.getAttributes();
        if (attributes!=null){
            chatUser.setAttributes(attributes);
        }
        chatUser.setOnline(u.isOnline());
        return chatUser;
    }

    /**
     * Builds the conversation view from the unique name, creation date, last message date,
     * attributes and, when known, the last consumed message index as an int. Failures reading
     * attributes or messages are printed and leave those fields unset.
     */
    private ChatConversation setChatConversation(Channel channel){

        ChatConversation convers = new ChatConversation();
        String uniqueName = channel.getUniqueName();
        if (uniqueName!=null){
            convers.setUniqueName(uniqueName);
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- setChatConversation from uniqueName: "+uniqueName);
        }
        String dateCreated = channel.getDateCreated();
        if (dateCreated!=null){
            convers.setDateCreated(dateCreated);
        }
        Date lastMessageDate = channel.getLastMessageDate();
        if (lastMessageDate!=null){
            convers.setLastMessageDate(lastMessageDate);
        }
        try {
            JSONObject attribute = channel.getAttributes();
            if (attribute!=null){
                convers.setAttributes(attribute);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try{
            Messages messages = channel.getMessages();
            if (messages!=null){
                Long lastConsumedIndex = messages.getLastConsumedMessageIndex();
                if (lastConsumedIndex!=null){
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- getLastMessage Consumed Index: " + lastConsumedIndex);
                    convers.setLastMessageIndex(lastConsumedIndex.intValue());
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return convers;
    }

    /**
     * The client and channel events from here to onTokenAboutToExpire only log, except
     * onUserUpdated.
     */
    @Override
    public void onChannelJoined(Channel channel) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onChannelJoined channel: ");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onChannelInvited(Channel channel) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onChannelInvited channel: ");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onChannelAdded(Channel channel) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onChannelAdded channel: ");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason) {

        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onChannelUpdated channel: ");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onChannelDeleted(Channel channel) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onChannelDeleted channel: ");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onChannelSynchronizationChange(Channel channel) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onChannelSynchronizationChange channel ");
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onChannelSynchronizationChange channel:  "+channel.getUniqueName());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onError: ");
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onUserUpdated(User user, User.UpdateReason updateReason) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onUserUpdated ");

            Map<String, Object> mapParams = new HashMap<String, Object>();
            mapParams.put("user", setChatMember(user).toString());
            try{
                Logger.debugSR1_Basic(TAG, "fireGlobalEventCallback onUserUpdated mapParams: "+mapParams.toString());
                if (mInstance != null){
                    mInstance.fireGlobalEventCallback("userUpdated", mapParams);
                }
            }catch(Exception e){
                e.printStackTrace();
                Logger.debugSR1_Basic(TAG,"send userUpdated 3");
            }

            autoInviteIfNotMember(user);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUserSubscribed(User user) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onUserSubscribed user: ");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUserUnsubscribed(User user) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onUserUnsubscribed user: ");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClientSynchronization(ChatClient.SynchronizationStatus synchronizationStatus) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onClientSynchronization");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onNewMessageNotification(String s, String s1, long l) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onNewMessageNotification s: "+s+" s1: "+s1);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onAddedToChannelNotification(String s) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onAddedToChannelNotification s: "+s);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onInvitedToChannelNotification(String s) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onInvitedToChannelNotification s: "+s);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRemovedFromChannelNotification(String s) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onRemovedFromChannelNotification "+s);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationSubscribed() {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onNotificationSubscribed");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationFailed(ErrorInfo errorInfo) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onNotificationFailed error: "+errorInfo.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionStateChange(ChatClient.ConnectionState connectionState) {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onConnectionStateChange onSynchronizationChanged: "+connectionState);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onTokenExpired() {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onTokenExpired onConnectionStateChange");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onTokenAboutToExpire() {
        try{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onTokenAboutToExpire onConnectionStateChange");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageAdded(Message message) {
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onMessageAdded message " );

        final Channel channel = message.getChannel();
        String from = " ";
        ChatMessage cMessage = setChatMessage(message);

        JSONObject attributes = null;
        try {
            attributes = channel.getAttributes();
            if (attributes!=null){
                JSONObject o = new JSONObject(attributes.getString(cMessage.getAuthor()));
                from = o.getString("name");
                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onMessageAdded from "+from);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, Object> mapParams = new HashMap<String, Object>();
        String uniqueName = channel.getUniqueName();
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- channel.getUniqueName(): "+uniqueName);
        mapParams.put("conversation", uniqueName);
        mapParams.put("message", cMessage);
        mapParams.put("from", from);
        try{
            Logger.debugSR1_Basic(TAG, "fireGlobalEventCallback onMessageAdded mapParams: "+mapParams.toString());
            if (mInstance != null){
                mInstance.fireGlobalEventCallback("messageReceived", mapParams);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onMessageUpdated message: "+message.toString());
    }

    @Override
    public void onMessageDeleted(Message message) {
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onMessageDeleted message: "+message.toString());
    }

    @Override
    public void onMemberAdded(Member member) {
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onMemberAdded member: "+member.toString());
    }

    @Override
    public void onMemberUpdated(Member member, Member.UpdateReason updateReason) {
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onMemberUpdated member: "+member.toString());
    }

    @Override
    public void onMemberDeleted(Member member) {
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onMemberDeleted member: "+member.toString());
    }

    @Override
    public void onTypingStarted(Channel channel, Member member) {
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onTypingStarted member: "+member.toString());
    }

    @Override
    public void onTypingEnded(Channel channel, Member member) {
        Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onTypingEnded member: "+channel.toString());
    }

    @Override
    public void onSynchronizationChanged(final Channel channel) {
        try {
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onSynchronizationChanged: ");

            final String uniqueName = channel.getUniqueName();
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onSynchronizationChanged:  "+uniqueName);
            int status = channel.getSynchronizationStatus().getValue();
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onSynchronizationChanged:  "+uniqueName+" "+status);

            if (status!=Channel.SynchronizationStatus.ALL.getValue()) {
                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onSynchronizationChanged no ALL 1: "+uniqueName+" : "+status);
            }
            else{
                Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onSynchronizationChanged ALL status for "+uniqueName+" ");
                if (forceMessagesUpdate){
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- onSynchronizationChanged forceMessagesUpdate for "+uniqueName+" ");
                    // Cleared only by the recorded channel, so an ALL event from another channel
                    // leaves the flag for it.
                    if (channel.getUniqueName().equals(currentMessagesConversation)){
                        forceMessagesUpdate = false;
                        currentMessagesConversation = "";
                        loadMessages(channel, channel.getUniqueName());
                    }
                }
                else{
                    currentMessagesConversation = "";
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Passes the token straight to the connected client; the result is only logged, and with no
     * client nothing happens.
     */
    public void refreshToken(final String token){
        if (getChatClientManager()!=null && getChatClientManager().getChatClient() != null){
            getChatClientManager().getChatClient().updateToken(token, new StatusListener() {
                @Override
                public void onSuccess() {
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- initChatClient token updated: SUCCESS");
                }
                @Override
                public void onError(ErrorInfo errorMessage) {
                    Logger.debugSR1_Basic(TAG, "--TwilioProvider-- initChatClient token updated: ERROR: "+errorMessage.toString());
                }
            });
        }
        else{
            Logger.debugSR1_Basic(TAG, "--TwilioProvider-- initChatClient token updated: no client");
        }
    }

    /**
     * Invites the identity carried in the channel's unique name: the name is split on "-", and the
     * second part is used if it contains "cmsUser". Example: "42-cmsUser7-x" invites "cmsUser7",
     * while a name without "-" gives one part and no invite. Results are only logged.
     */
    public void autoInviteFromMessageSent(final Channel channel) {
        if (channel!=null){
            String uniqueName = channel.getUniqueName();
            String[] array = uniqueName.split("-");
            String cms = "";
            if (array!=null && array.length>1 && array[1]!=null){
                cms = array[1];
            }
            if (UtilsSr.checkStr(cms) && cms.contains("cmsUser")){
                Logger.debugSR1_Basic(TAG,"-TwilioProvider-- inviteToChannel user: "+cms);
                channelManager.inviteToChannel(channel, cms, new StatusListener() {
                    @Override
                    public void onSuccess() {
                        Logger.debugSR1_Basic(TAG, "-TwilioProvider-- inviteToChannel OK: ");
                    }
                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        Logger.debugSR1_Basic(TAG, "-CM-- inviteToChannel ERR: "+errorInfo.toString());
                    }
                });
            }
        }
    }
}
