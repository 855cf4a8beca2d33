/*
 * Singleton that drives the Twilio chat client for channel work. It loads the public channel list
 * through posted, delayed steps with bounded retries, joins or creates a named channel with guest
 * and agent attributes, and forwards client events to one registered listener. populateChannels
 * must run first: its fetch fills channelsObject, which the join and create paths use, and its
 * extraction builds the channels list that channel creation appends to. Whenever the client's
 * connection state is off, token refreshes are requested, and most steps are delayed to give them
 * time.
 */
package es.obnotix.staychat.chatModule.chatProviders.twilio.channels;

import android.os.Handler;
import android.os.Looper;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelDescriptor;
import com.twilio.chat.Channels;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Paginator;
import com.twilio.chat.StatusListener;
import com.twilio.chat.User;

import es.obnotix.stayWeex.appframework.sr.utils.Logger;
import es.obnotix.stayWeex.appframework.sr.utils.UtilsSr;
import es.obnotix.staychat.chatModule.chatProviders.TwilioProvider;
import es.obnotix.staychat.chatModule.chatProviders.twilio.ChatClientManager;
import es.obnotix.staychat.chatModule.chatProviders.twilio.listeners.TaskCompletionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelManager implements ChatClientListener {

    private ChatClientManager chatClientManager;
    private ChannelExtractor channelExtractor;

    /**
     * Null until the first populate fetch stores the client's Channels object;
     * joinOrCreateGeneralChannelWithCompletion and createChannelWithName rely on it.
     */
    private Channels channelsObject;

    /**
     * Set by the join-or-create flow to the channel found or created; a lookup that returns null
     * also stores null here.
     */
    public Channel generalChannel;

    /**
     * Replaced by a new list on each extraction, so a list returned earlier by getChannels keeps
     * its old contents.
     */
    private List<Channel> channels;

    private ChatClientListener listener;

    /**
     * Built eagerly when the class loads, so TwilioProvider must already return its
     * ChatClientManager by then. getInstance points it at the latest provider's ChatClientManager.
     */
    private static ChannelManager sharedManager = new ChannelManager();

    private String defaultChannelName;

    private String defaultChannelUniqueName;

    /**
     * Blocks a second populateChannels while one is fetching. It is cleared once the descriptor
     * page arrives or the fetch gives up, before extraction finishes.
     */
    private Boolean isRefreshingChannels = false;

    private Handler handler;

    /**
     * Retry counters are static, so they are shared by every call. retryChannels is reset per
     * populate run and retryExtract on each page fetched. Each allows three retries, which makes
     * four attempts in all.
     */
    private static int retryChannels = 0;
    private static int retryExtract = 0;

    private ChannelManager() {
        // Runs at class load through the static initializer, so TwilioProvider.get() must already
        // be usable then.
        this.chatClientManager = TwilioProvider.get().getChatClientManager();
        this.channelExtractor = new ChannelExtractor();
        // Nothing is forwarded until setChannelListener names a target.
        this.listener = null;
        this.defaultChannelName = "General Channel";
        this.defaultChannelUniqueName = "general";
        this.handler = setupListenerHandler();
    }

    public static ChannelManager getInstance() {
        // The returned object is always the same; only its ChatClientManager is refreshed on each
        // call.
        sharedManager.chatClientManager = TwilioProvider.get().getChatClientManager();
        return sharedManager;
    }


    public List<Channel> getChannels() {
        return this.channels;
    }

    public Channel getGeneralChannel() {
        return this.generalChannel;
    }

    /**
     * Returns "General Channel". The unique name "general" is what
     * joinOrCreateGeneralChannelWithCompletion falls back to.
     */
    public String getDefaultChannelName() {
        return this.defaultChannelName;
    }

    // MARK: Leave and delete a channel
    public void leaveChannelWithHandler(Channel channel, StatusListener completion) {

        // Both calls go straight to the SDK; completion receives its result unchanged.
        channel.leave(completion);
    }

    public void deleteChannelWithHandler(Channel channel, StatusListener completion) {

        channel.destroy(completion);

    }

    // MARK: Populate channels
    public void populateChannels(final LoadChannelListener listener) {
        ChatClient chatClient = this.chatClientManager.getChatClient();
        // When a refresh is already running, this returns without ever calling the listener.
        if (this.chatClientManager == null || this.isRefreshingChannels || chatClient == null) {
            Logger.debugSR1_Basic("TWILIO_CHAT","--CM-- populateChannels NULL " + this.isRefreshingChannels);
            return;
        }

        int TIME = 0;
        this.isRefreshingChannels = true;
    Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- populateChannels pre Runnable ");

        // Registers this object so connection-state and token callbacks arrive at the handlers
        // below during the fetch.
        this.chatClientManager.setClientListener(this);

        if (chatClient != null) {
            this.retryChannels = 0;
            if (this.chatClientManager.getChatClient() != null){
                int stateChecked = this.chatClientManager.getChatClient().getConnectionState().getValue();
                Logger.debugSR1_Basic("TWILIO_CHAT","--TwilioProvider-- onConnectionStateChange getPublicChannelsListIterator getConnectionState: " + stateChecked );
                // Any state value other than 1 starts a token refresh and postpones the fetch by
                // 300 ms; 1 fetches at once.
                if (stateChecked != 1) {
                    TIME = 300;
                    updateToken(null);
                }
            }
            getPublicChannelsListIterator(listener,TIME);

        }else{

            Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- populateChannels: 5 null");
            this.isRefreshingChannels = false;
        }
    }

    /**
     * Fetches the public channel list in two posted steps on the calling thread's Looper, as the
     * no-argument Handler requires. First it reads the Channels object after time ms, then it
     * requests the list 500 ms later. For example, a populate with a refreshed token waits 300 +
     * 500 = 800 ms before the request.
     */
    private void getPublicChannelsListIterator(final LoadChannelListener listener,int time){
        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- populateChannels: 1");

        new Handler().postDelayed(new Runnable() {
            public void run() {

                channelsObject = chatClientManager.getChatClient().getChannels();
                Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- populateChannels: 2");
                // A null Channels object ends the run with no retry and no listener call.
                if (channelsObject != null) {
                    Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- populateChannels: 21: " + channelsObject.toString());

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            channelsObject.getPublicChannelsList(new CallbackListener<Paginator<ChannelDescriptor>>() {
                                @Override
                                public void onSuccess(Paginator<ChannelDescriptor> channelDescriptorPaginator) {
                                    Logger.debugSR1_Basic("TWILIO_CHAT", "-CM-- populateChannels: 3 OK");

                                    // A successful page starts extraction with a fresh retry
                                    // budget.
                                    retryExtract = 0;
                                    extractChannelsFromPaginatorAndPopulate(channelDescriptorPaginator, listener);

                                    // Runs as soon as extraction is scheduled, not when it
                                    // completes.
                                    isRefreshingChannels = false;
                                }

                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    // Retries call this method again with no first delay, though
                                    // the inner 500 ms still applies. With retryChannels at 3 the
                                    // failure is only logged, and the listener is not called.
                                    if (retryChannels < 3) {
                                        retryChannels++;
                                        Logger.debugSR1_Basic("TWILIO_CHAT", "-CM-- populateChannels: 3 ERR " + errorInfo.toString() + " retryChannels " + retryChannels);
                                        getPublicChannelsListIterator(listener, 0);
                                    } else {
                                        Logger.debugSR1_Basic("TWILIO_CHAT", "-CM-- populateChannels: 4 ERR " + errorInfo.toString());
                                        isRefreshingChannels = false;
                                    }

                                }
                            });

                        }
                    }, 500);
                } else {
                    Logger.debugSR1_Basic("TWILIO_CHAT", "-CM-- populateChannels: 4 ERR no channels ");
                    isRefreshingChannels = false;
                }
            }


        },time);

    }

    private void extractChannelsFromPaginatorAndPopulate(Paginator<ChannelDescriptor> channelDescriptorPaginator, final LoadChannelListener listener) {

        // A new list is created here, so the previous list object is not changed.
        this.channels = new ArrayList<Channel>();
        this.channels.clear();

        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- extractChannelsFromPaginatorAndPopulate: 0");
        int TIME = 0;
        // This repeats the connection check from populateChannels, because the list fetch may have
        // taken long enough for the state to change.
        if (chatClientManager.getChatClient() != null){
            int stateChecked = chatClientManager.getChatClient().getConnectionState().getValue();
            Logger.debugSR1_Basic("TWILIO_CHAT","--TwilioProvider-- onConnectionStateChange extractChannelsFromPaginatorAndPopulate getConnectionState: " + stateChecked );
            if (stateChecked != 1) {
                TIME = 300;
                updateToken(null);
            }
        }


        extractChannels(channelDescriptorPaginator, listener,TIME);

    }

    /**
     * Runs the extractor after time ms and merges its sorted result into the channels field.
     * Retries reuse the same paginator and the same channels list.
     */
    public void extractChannels(final Paginator<ChannelDescriptor> channelsPaginator, final LoadChannelListener listener, int time) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                channelExtractor.extractAndSortFromChannelDescriptor(channelsPaginator, new TaskCompletionListener<List<Channel>, String>() {
                    @Override
                    public void onSuccess(List<Channel> taskSuccess) {
                        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- extractChannelsFromPaginatorAndPopulate: 11");
                        // Adds to the list created by extractChannelsFromPaginatorAndPopulate and
                        // sorts the merged list again with the same comparator.
                        channels.addAll(taskSuccess);
                        Collections.sort(channels, new CustomChannelComparator());
                        isRefreshingChannels = false;
                        // Registers again, in case another listener replaced this one on the
                        // client manager during extraction.
                        chatClientManager.setClientListener(ChannelManager.this);
                        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- extractChannelsFromPaginatorAndPopulate: 22");
                        listener.onChannelsFinishedLoading(channels);
                    }

                    @Override
                    public void onError(String taskError) {
                        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- extractChannelsFromPaginatorAndPopulate: 33 err: " + taskError);
                        // After three retries the error is only logged, and the listener is never
                        // called.
                        if (retryExtract < 3){
                            retryExtract ++;
                            extractChannels(channelsPaginator,listener, 0);
                        }

                    }
                });
            }
        },time);
    }

    // MARK: Join or create channels public
    public void joinOrCreateGeneralChannelWithCompletion(String channelName,
                                                         final JSONObject contactAtributes,
                                                         final JSONObject agentAtributes,
                                                         final StatusListener completion) {

        // An empty or missing name falls back to the unique name "general".
        if (!UtilsSr.checkStr(channelName)){
            channelName = defaultChannelUniqueName;
        }
        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- joinOrCreateGeneralChannelWithCompletion: " + channelName);
        final String channelNameSearched = channelName;
        // Looks the channel up by name. When the lookup fails, the channel is created instead;
        // when it returns null, only a log line is written and completion is not called.
        channelsObject.getChannel(channelName, new CallbackListener<Channel>() {
            @Override
            public void  onSuccess(final Channel channel) {
                generalChannel = channel;
                if (channel != null) {
                    Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- getChannel join: ");
                    // Join the general channel
                    joinChannelWithCompletion(channel, true, null);

                    // Completion fires after a 50 ms pause without waiting for the join result,
                    // because the join call above was given no completion.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            if (contactAtributes != null) {
                                Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- getChannel join with contact, updateChannelAttributes: ");
                                updateChannelAttributes(channel, contactAtributes, agentAtributes);
                            }

                            completion.onSuccess();
                        }
                    }, 50);


                } else {
                    Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- getChannel it already exists, no create it: ");
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {

                Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- getChannel ERROR: " + errorInfo.toString());
                Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- getChannel create by error in getChannel");
                createChannelWithName(channelNameSearched, contactAtributes, agentAtributes, completion);
            }
        });
    }

    /**
     * Builds the attribute object from the key "guest" for the contact and "cmsUser" plus the
     * agent's id for the agent. For example, id 7 gives the key "cmsUser7". An agent without an
     * "id" is left out. Nothing waits on the result of setAttributes; both outcomes are only
     * logged.
     */
    private void updateChannelAttributes(Channel channel, JSONObject contactAtributes, JSONObject agentAtributes) {
        JSONObject attrs = new JSONObject();
        if (contactAtributes != null) {
            try {
                attrs.put("guest", contactAtributes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (agentAtributes != null && agentAtributes.has("id")) {
            try {
                attrs.put("cmsUser" + agentAtributes.get("id"), agentAtributes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (channel != null) {
            Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- updateChannelAttributes with channel");
            channel.setAttributes(attrs, new StatusListener() {
                @Override
                public void onSuccess() {
                    Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- updateChannelAttributes OK");
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- updateChannelAttributes ERROR: " + errorInfo.toString());
                }
            });
        }else{
            Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- updateChannelAttributes ERR");
        }
    }

    /**
     * Completion always receives onSuccess, even when the join fails. An invite is sent only for a
     * non-empty name without "-system-" that names a user, and only after completion has fired, so
     * its result is just logged.
     */
    private void joinChannelFromCreateWithCompletion(final StatusListener completion, final Channel channel, final String channelName, final String userId) {

        // Join the just created channel
        channel.join(new StatusListener() {
            @Override
            public void onSuccess() {
                // createChannelWithName sets userId from the second dash-separated part of the
                // name, so a name without a dash lands here with no invite.
                if (channelName == null || !UtilsSr.checkStr(userId)) {
                    Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- joinChannelFromCreateWithCompletion OK, no invite");
                    completion.onSuccess();
                }else if ((UtilsSr.checkStr(channelName) && !channelName.contains("-system-"))) {
                    Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- joinChannelFromCreateWithCompletion OK, invite: " + channelName);
                    // Invite
                    completion.onSuccess();
                    inviteToChannel(channel, userId, new StatusListener() {
                        @Override
                        public void onSuccess() {
                            Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- inviteToChannel OK");
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- inviteToChannel ERR: " + errorInfo.toString());
                        }
                    });
                } else {
                    Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- joinChannelFromCreateWithCompletion OK, no invite, is bot:  " + channelName);
                    // "-system-" so not invite
                    completion.onSuccess();
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- joinChannelFromCreateWithCompletion ERR " + errorInfo.toString());
                Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- joinChannelFromCreateWithCompletion ERR 1 we return true anyway");
                completion.onSuccess();
            }


        });
    }
    /**
     * completion may be null. With signalSuccess true a failed join is still reported as success;
     * with false the SDK error is passed on.
     */
    public void joinChannelWithCompletion(final Channel channel, final boolean signalSuccess, final StatusListener completion) {
        channel.join(new StatusListener() {
            @Override
            public void onSuccess() {
                Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- joinChannelWithCompletion OK");
                if (completion != null) {
                    completion.onSuccess();
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- joinChannelWithCompletion ERR, but we return success" );
                if (completion != null) {
                    if (signalSuccess) {
                        completion.onSuccess();
                    }else {
                        completion.onError(errorInfo);
                    }
                }
            }
        });
    }

    public void inviteToChannel(final Channel channel, final String userId, final StatusListener completion) {
        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- invite: " + userId);
        // Invites by the user's identity through the channel's member list. completion may be
        // null.
        channel.getMembers().inviteByIdentity(userId, new StatusListener() {
            @Override
            public void onSuccess() {
                Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- invite OK");
                if (completion != null) {
                    completion.onSuccess();
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- invite ERROR: " + errorInfo.toString());
                if (completion != null) {
                    completion.onError(errorInfo);
                }
            }
        });
    }

    public void createChannelWithName(final String channelName,
                                      final JSONObject contactAtributes,
                                      final JSONObject agentAtributes,
                                      final StatusListener completion) {

        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- getChannel createChannelWithName1: " );
        // The second dash-separated part becomes the user id. "room-42-x" gives "42", and
        // "general" gives null because it has no second part.
        String[] parts = channelName.split("-");
        String userId = null;
        if (parts != null && parts.length > 1 && parts[1] != null){
            userId = parts[1];
        }


        JSONObject attrs = new JSONObject();
        if (contactAtributes != null) {
            try {
                attrs.put("guest", contactAtributes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The agent's attributes are stored under the parsed user id, so they are dropped when the
        // name yields no id. Contact attributes go under "guest".
        if (agentAtributes != null && UtilsSr.checkStr(userId)) {
            try {
                attrs.put(userId, agentAtributes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- getChannel createChannelWithName2: " + attrs.toString());
        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- getChannel createChannelWithName3: " + channelName);
        final String userIdFinal = userId;
        // Creates a public channel whose unique name is the full requested name.
        channelsObject.channelBuilder()
                .withUniqueName(channelName)
                .withAttributes(attrs)
                .withType(Channel.ChannelType.PUBLIC)
                .build(new CallbackListener<Channel>() {
                    @Override
                    public void onSuccess(Channel channel) {
                        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- createChannelWithName OK 1 ");
                        generalChannel = channel;
                        // The channels list must already exist, which means an extraction has run,
                        // before a creation succeeds.
                        channels.add(channel);
                        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- createChannelWithName OK 2: " + channelName);
                        joinChannelFromCreateWithCompletion(completion, channel, channelName, userIdFinal);
                    }
                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- createChannelWithName ERR " + channelName + " error: " + errorInfo.toString());
                        completion.onError(errorInfo);
                    }
                });
    }

    /**
     * Holds a single target; a later call replaces the previous one, and null stops forwarding.
     */
    public void setChannelListener(ChatClientListener listener) {
        this.listener = listener;
    }

    /**
     * Only channel added, updated, deleted and synchronization changes, errors and user updates
     * are forwarded. The connection-state and token callbacks are handled here, and the rest are
     * ignored.
     */
    @Override
    public void onClientSynchronization(ChatClient.SynchronizationStatus synchronizationStatus) {

    }

    @Override
    public void onChannelAdded(Channel channel) {
        if (this.listener != null) {
            this.listener.onChannelAdded(channel);
        }
    }

    @Override
    public void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason) {
        if (this.listener != null) {
            this.listener.onChannelUpdated(channel, updateReason);
        }
    }

    @Override
    public void onChannelDeleted(Channel channel) {
        if (this.listener != null) {
            this.listener.onChannelDeleted(channel);
        }
    }

    @Override
    public void onChannelSynchronizationChange(Channel channel) {
        if (this.listener != null) {
            this.listener.onChannelSynchronizationChange(channel);
        }
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        if (this.listener != null) {
            this.listener.onError(errorInfo);
        }
    }

    @Override
    public void onUserUpdated(User user, User.UpdateReason updateReason) {
        if (this.listener != null) {
            this.listener.onUserUpdated(user, updateReason);
        }
    }

    @Override
    public void onUserSubscribed(User user) {

    }

    @Override
    public void onUserUnsubscribed(User user) {

    }

    @Override
    public void onNotificationSubscribed() {

    }

    @Override
    public void onNotificationFailed(ErrorInfo errorInfo) {

    }

    @Override
    public void onConnectionStateChange(ChatClient.ConnectionState state) {

        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- onConnectionStateChange onSynchronizationChanged: " + state + " value: " + state.getValue());
        // Every state except CONNECTED asks for a new token. The request carries no listener, so
        // its result is only logged.
        if (state.getValue() == ChatClient.ConnectionState.CONNECTED.getValue()) {
            Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- onConnectionStateChange onSynchronizationChanged no updateToken");
        }else{
            Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- onConnectionStateChange onSynchronizationChanged call to updateToken");
            updateToken(null);
        }


    }
    /**
     * Reads the current token from TwilioProvider and gives it to the chat client. When the token
     * is empty or there is no client, listener.onError receives null instead of an ErrorInfo, so a
     * listener must handle a null argument. listener may itself be null.
     */
    public void updateToken(final StatusListener listener) {

        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- updateToken onConnectionStateChange onSynchronizationChanged");
        final String twilioToken = TwilioProvider.get().getTwilioToken();
        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- updateToken onConnectionStateChange onSynchronizationChanged twilioToken present: " + UtilsSr.checkStr(twilioToken));
        if (UtilsSr.checkStr(twilioToken)) {
            if (chatClientManager != null && chatClientManager.getChatClient() != null) {
                this.chatClientManager.getChatClient().updateToken(twilioToken, new
                        StatusListener() {
                            @Override
                            public void onSuccess() {
                                Logger.debugSR1_Basic("TWILIO_CHAT", "--CM-- onConnectionStateChange onSynchronizationChanged updateToken: SUCCESS");
                                if (listener != null)
                                    listener.onSuccess();
                            }

                            @Override
                            public void onError(ErrorInfo errorInfo) {
                                Logger.debugSR1_Basic("TWILIO_CHAT", "--CM-- onConnectionStateChange onSynchronizationChanged updateToken: ERROR: " + errorInfo.toString());
                                if (listener != null)
                                    listener.onError(errorInfo);
                            }
                        });
            } else {
                Logger.debugSR1_Basic("TWILIO_CHAT", "--CM-- initChatClient token updated: no client");
                if (listener != null)
                    listener.onError(null);
            }
        } else {
            if (listener != null)
                listener.onError(null);
        }
    }

    @Override
    public void onTokenAboutToExpire() {


        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- onTokenAboutToExpire onConnectionStateChange");

        // Both token-expiry callbacks go to the client manager's updateTokenCCM rather than to
        // updateToken in this class.
        this.chatClientManager.updateTokenCCM();
    }

    @Override
    public void onTokenExpired() {

        Logger.debugSR1_Basic("TWILIO_CHAT","-CM-- onTokenExpired onConnectionStateChange");
        this.chatClientManager.updateTokenCCM();
    }

    @Override
    public void onChannelJoined(Channel channel) {

    }

    @Override
    public void onChannelInvited(Channel channel) {

    }

    @Override
    public void onNewMessageNotification(String s, String s1, long l) {

    }

    @Override
    public void onAddedToChannelNotification(String s) {

    }

    @Override
    public void onInvitedToChannelNotification(String s) {

    }

    @Override
    public void onRemovedFromChannelNotification(String s) {

    }


    /**
     * Binds to the calling thread's Looper when there is one, otherwise to the main Looper, and
     * throws only when neither exists.
     */
    private Handler setupListenerHandler() {
        Handler handler;
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            handler = new Handler(looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new Handler(looper);
        } else {
            throw new IllegalArgumentException("Channel Listener must have a Looper.");
        }
        return handler;
    }




}
