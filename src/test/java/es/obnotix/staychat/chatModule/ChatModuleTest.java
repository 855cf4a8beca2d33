/*
 * Drives the Weex chat module through callModuleMethod, the way page script would, and checks the
 * JSON strings it answers and the events it fires on the instance. Separate ChatClient objects act
 * for the desk and for other identities. Each call appends a SimpleJSCallback and advances the
 * main looper so the chat work finishes before its answers are read. Run-numbered tags keep
 * identity and channel names distinct. The renewal tests start a local TwilioTokenWebhook on the
 * configured token host's port and stop it in finally.
 */
package es.obnotix.staychat.chatModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.auth0.android.jwt.JWT;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.SimpleJSCallback;
import com.twilio.accessmanager.AccessManager;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Message;
import com.twilio.chat.StatusListener;

import es.obnotix.stayWeex.TestSupport;
import es.obnotix.stayWeex.appframework.commons.util.AppConfig;
import es.obnotix.staychat.chatModule.chatProviders.ChatProviderFactory;
import es.obnotix.staychat.chatModule.chatProviders.TwilioProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stay.backend.TwilioTokenWebhook;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The chat module as the page calls it, against the in-memory chat service; the hotel's side is a
 * second client of that service. Each test uses identities and channels of its own, since the
 * service lives as long as the process.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatModuleTest {

    /**
     * Static, so it keeps counting from test to test; each setUp bumps it, giving names like t1
     * and cmsUser1 that no earlier test used.
     */
    private static int run;
    /**
     * The loop tests reassign this, so each pass talks to a fresh instance.
     */
    private WXSDKInstance instance;
    private String tag;
    /**
     * The desk identity, which enter builds into stay channel names, and under which the tests
     * expect the desk's attributes to be stored.
     */
    private String agent;

    @Before
    public void setUp() {
        instance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        run++;
        tag = "t" + run;
        agent = "cmsUser" + run;
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetPicasso();
    }

    /** An access token as the token server makes them (not signed by any real key). */
    static String token(String identity, long secondsLeft) {
        // JWT segments use the URL-safe alphabet without padding.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // A null identity gives empty grants, which the module must answer without connecting.
        String grants = identity == null ? "{}" : "{\"identity\":\"" + identity + "\",\"chat\":{\"service_sid\":\"IS1\"}}";
        // exp is in epoch seconds: at second 1000 with secondsLeft 3600 it is 4600, and a negative
        // secondsLeft gives a token that has already expired.
        String payload = "{\"jti\":\"SK1\",\"grants\":" + grants + ",\"exp\":" + (System.currentTimeMillis() / 1000 + secondsLeft) + "}";
        // The third segment is the literal sig, so the token carries claims but no real signature.
        return base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes()) + "."
                + base64.encodeToString(payload.getBytes()) + "." + base64.encodeToString("sig".getBytes());
    }

    private static void idle(long seconds) {
        // Runs every task posted to the paused main looper, plus each delayed task that falls due
        // within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private SimpleJSCallback call(String method, Object... args) {
        SimpleJSCallback callback = new SimpleJSCallback();
        // Weex module methods take their JS callback as the last argument, so it goes after the
        // caller's own arguments.
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = callback;
        instance.callModuleMethod("chatModule", method, all);
        // Three seconds of looper time let the module's asynchronous chat calls and their
        // callbacks finish before answers are read.
        idle(3);
        return callback;
    }

    private ChatModule module() {
        // Gives tests access to the module's provider, so they can check state that no answer
        // shows.
        return (ChatModule) instance.getModule("chatModule");
    }

    /** Connects the page as an identity, as the page does when it starts. */
    private void connectPage(String identity) throws Exception {
        // The token is placed as a string inside the init JSON and lasts an hour, so no renewal
        // starts during a test.
        SimpleJSCallback init = call("initChatClient", "{\"user\":{\"cliId\":3},\"chatToken\":\"" + token(identity, 3600) + "\"}");
        assertEquals(Arrays.asList(""), init.answers);
    }

    /** The page enters the conversation with the agent and reads its conversation list. */
    private String enter() throws Exception {
        // The guest identity is unique to each test, so channels left in the shared service by
        // earlier tests stay out of its list.
        connectPage("guest" + tag);
        String stay = "stay-" + agent + "-" + tag;
        call("enterConversation", stay, "{\"name\":\"Ana\"}", "{\"name\":\"Desk\"}");
        call("getActiveConversationsWithCallback");
        return stay;
    }

    /**
     * Sends one chat request, advances the looper one second and returns the first success. An
     * error fails the test, and if no answer comes in that second, get(0) throws
     * IndexOutOfBoundsException.
     */
    private static <T> T await(Consumer<CallbackListener<T>> request) {
        final List<T> results = new ArrayList<>();
        request.accept(new CallbackListener<T>() {
            @Override
            public void onSuccess(T result) {
                results.add(result);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                fail(errorInfo.getMessage());
            }
        });
        idle(1);
        return results.get(0);
    }

    private static ChatClient client(String identity) {
        // Creates a second client of the same in-memory service, logged in as identity with an
        // hour-long token.
        return await(l -> ChatClient.create(RuntimeEnvironment.getApplication(), token(identity, 3600),
                new ChatClient.Properties.Builder().createProperties(), l));
    }

    private static Channel joined(ChatClient client, String name) {
        Channel channel = ChatModuleTest.<Channel>await(l -> client.getChannels().getChannel(name, l));
        // The join succeeds silently and fails the test on error; one second of looper time lets
        // it complete before the channel is returned.
        channel.join(new StatusListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                fail(errorInfo.getMessage());
            }
        });
        idle(1);
        return channel;
    }

    private static List<String> texts(Object answer) throws Exception {
        JSONArray messages = new JSONArray((String) answer);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            // Each message's body is itself a JSON string holding a text field, so it is parsed a
            // second time.
            texts.add(new JSONObject(messages.getJSONObject(i).getString("body")).getString("text"));
        }
        return texts;
    }

    @Test
    public void initChatClientConnectsWithAChatTokenOnly() throws Exception {
        // Before any init the module answers NOT_READY rather than an empty list.
        assertEquals("{\"error\":\"NOT_READY\"}", call("getActiveConversationsWithCallback").last());
        // Init JSON without a chatToken gets no answer at all.
        assertTrue(call("initChatClient", "{\"user\":{}}").answers.isEmpty());

        connectPage("guest" + tag);
        assertEquals("{}", call("getIdentityWithCallback").last());
        assertEquals("[]", call("getActiveConversationsWithCallback").last());

        call("updateUserData", "{\"cliId\":9}");
        // A non-JSON update must leave the earlier cliId in place, so the check after both updates
        // still sees 9.
        call("updateUserData", "not json");
        assertEquals(9, module().provider.getUserData().getInt("cliId"));
    }

    @Test
    public void aTokenWithoutIdentityOrExpiredIsAnsweredButConnectsNothing() {
        // Tries a token without identity and one that expired a minute ago, each on a fresh
        // instance so the first pass leaves no connection behind.
        for (String chatToken : new String[]{token(null, 3600), token("guest" + tag, -60)}) {
            instance = new WXSDKInstance(RuntimeEnvironment.getApplication());
            // Init still answers once with an empty string, as with a good token; only the later
            // calls show that nothing connected.
            assertEquals(Arrays.asList(""), call("initChatClient", "{\"user\":{},\"chatToken\":\"" + chatToken + "\"}").answers);
            assertTrue(call("getIdentityWithCallback").answers.isEmpty());
            assertEquals("{\"error\":\"NOT_READY\"}", call("getActiveConversationsWithCallback").last());
        }
    }

    @Test
    public void enterConversationCreatesOrJoinsAndTheListHoldsTheUsersChannels() throws Exception {
        ChatClient hotel = client(agent);
        // The hotel makes two channels. The page later joins lobby, but never enters other, which
        // must stay out of the page's list.
        Channel lobby = ChatModuleTest.<Channel>await(l -> hotel.getChannels().channelBuilder().withUniqueName("lobby-" + tag).build(l));
        ChatModuleTest.<Channel>await(l -> hotel.getChannels().channelBuilder().withUniqueName("other-" + tag).build(l));
        connectPage("guest" + tag);

        String stay = "stay-" + agent + "-" + tag;
        // Entering a stay channel that doesn't exist creates it, storing the guest JSON under
        // guest and the desk JSON under the agent's identity.
        JSONObject created = new JSONObject((String) call("enterConversation", stay, "{\"name\":\"Ana\"}", "{\"name\":\"Desk\"}").last());
        assertEquals(stay, created.getString("uniqueName"));
        assertEquals("Ana", created.getJSONObject("attributes").getJSONObject("guest").getString("name"));
        assertEquals("Desk", created.getJSONObject("attributes").getJSONObject(agent).getString("name"));
        // The hotel client's subscriptions show that the module also adds the agent to the new
        // channel.
        assertEquals(stay, hotel.getChannels().getSubscribedChannels().get(0).getUniqueName());

        // Entering an existing channel joins it instead; here the desk argument has an id and no
        // name.
        JSONObject joined = new JSONObject((String) call("enterConversation", "lobby-" + tag, "{\"name\":\"Ana\"}", "{\"id\":5}").last());
        // The lobby name holds no desk identity, so the desk data is expected under cmsUser plus
        // the given id, here cmsUser5.
        assertEquals(5, joined.getJSONObject("attributes").getJSONObject("cmsUser5").getInt("id"));
        assertEquals("guest" + tag, lobby.getMembers().getMembersList().get(0).getIdentity());

        // The list holds only the two channels the guest is in, lobby first.
        JSONArray active = new JSONArray((String) call("getActiveConversationsWithCallback").last());
        assertEquals(2, active.length());
        assertEquals("lobby-" + tag, active.getJSONObject(0).getString("uniqueName"));
        assertEquals(stay, active.getJSONObject(1).getString("uniqueName"));
    }

    @Test
    public void sentMessagesComeBackInOrderAndByPage() throws Exception {
        String stay = enter();
        for (String text : new String[]{"one", "two", "three"}) {
            // Each send answers with the message as JSON, with the page's identity as author and
            // the text wrapped in a JSON body.
            JSONObject sent = new JSONObject((String) call("sendMessageToConversation", stay, text).last());
            assertEquals("guest" + tag, sent.getString("author"));
            assertEquals(text, new JSONObject(sent.getString("body")).getString("text"));
        }
        assertEquals(Arrays.asList("one", "two", "three"), texts(call("getConversationMessages", stay).last()));
        // The page argument [0,1] yields only the first message.
        assertEquals(Arrays.asList("one"), texts(call("getConversationPreviousPage", stay, new JSONArray("[0,1]")).last()));

        // An empty text is refused with the same error as a send to a channel the page has left.
        assertEquals("{\"error\":\"Error no chat sent\"}", call("sendMessageToConversation", stay, "").last());
        // An unknown channel gives an empty list, not an error.
        assertEquals("[]", call("getConversationMessages", "nowhere-" + tag).last());
    }

    @Test
    public void anotherIdentitysMessagesReachThePageAndCountUntilRead() throws Exception {
        String stay = enter();
        call("getConversationMessages", stay);
        Channel desk = joined(client(agent), stay);
        for (String text : new String[]{"{\"text\":\"hello\"}", "{\"text\":\"again\"}"}) {
            // The desk sends raw bodies of the same shape that the module writes.
            ChatModuleTest.<Message>await(l -> desk.getMessages().sendMessage(Message.options().withBody(text), l));
        }

        // Each desk message fires one messageReceived event; its from field is the desk name given
        // on entry, not the desk's identity.
        List<WXSDKInstance.Event> received = instance.getEvents("messageReceived");
        assertEquals(2, received.size());
        assertEquals(stay, received.get(1).params.get("conversation"));
        assertEquals("Desk", received.get(1).params.get("from"));
        assertEquals(agent, new JSONObject(received.get(1).params.get("message").toString()).getString("author"));

        // Both desk messages count as unread until markMessagesAsRead, which answers the count
        // that is left, 0.
        assertEquals(2, call("getUnreadMessages", stay).last());
        assertEquals(0, call("markMessagesAsRead", stay).last());
        assertEquals(0, call("getUnreadMessages", stay).last());
        JSONObject conversation = new JSONArray((String) call("getActiveConversationsWithCallback").last()).getJSONObject(0);
        // After two messages the last index is 1, since indices start at 0.
        assertEquals(1, conversation.getInt("lastMessageIndex"));
    }

    @Test
    public void typingReachesTheOtherMembers() throws Exception {
        String stay = enter();
        Channel desk = joined(client(agent), stay);
        List<String> heard = new ArrayList<>();
        // The proxy implements the whole ChannelListener interface and records each call's method
        // name with the identity of the Member passed as its second argument.
        desk.addListener((ChannelListener) Proxy.newProxyInstance(ChannelListener.class.getClassLoader(),
                new Class<?>[]{ChannelListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName() + " " + ((Member) args[1]).getIdentity());
                    return null;
                }));

        // On a known channel setTyping answers a single null; on an unknown one it answers
        // nothing.
        assertEquals(Arrays.asList((Object) null), call("setTyping", stay).answers);
        assertEquals(Arrays.asList("onTypingStarted guest" + tag), heard);
        assertTrue(call("setTyping", "nowhere-" + tag).answers.isEmpty());
    }

    @Test
    public void aSecondInitChatClientEntersAsItsOwnIdentity() throws Exception {
        connectPage("first" + tag);
        // enter connects again as the guest, so the sent message must carry the second identity
        // and not the first.
        String stay = enter();
        JSONObject sent = new JSONObject((String) call("sendMessageToConversation", stay, "hi").last());
        assertEquals("guest" + tag, sent.getString("author"));
    }

    @Test
    public void usersInConversationAreItsCmsMembersAndTheirUpdatesReachThePage() throws Exception {
        String stay = enter();
        ChatClient hotel = client(agent);
        joined(hotel, stay);
        // The visitor joins as well, yet only the agent is expected in the answer.
        joined(client("visitor" + tag), stay);

        JSONArray users = new JSONArray((String) call("getUsersInConversation", stay).last());
        assertEquals(1, users.length());
        assertEquals(agent, users.getJSONObject(0).getString("identity"));
        assertTrue(users.getJSONObject(0).getBoolean("isOnline"));

        // Shutting the hotel client down takes the agent offline, and the page gets exactly one
        // userUpdated event for it.
        hotel.shutdown();
        idle(1);
        List<WXSDKInstance.Event> updates = instance.getEvents("userUpdated");
        assertEquals(1, updates.size());
        assertFalse(new JSONObject((String) updates.get(0).params.get("user")).getBoolean("isOnline"));

        // An unknown channel answers an error object here, unlike the empty list from
        // getConversationMessages.
        assertEquals("{\"error\":\"Channel not found\"}", call("getUsersInConversation", "nowhere-" + tag).last());
    }

    @Test
    public void leftConversationTakesNoMoreMessages() throws Exception {
        String stay = enter();
        // Leaving answers OK once. After that, sends fail and a second leave gets no answer.
        assertEquals("OK", call("leaveConversation", stay).last());
        assertEquals("{\"error\":\"Error no chat sent\"}", call("sendMessageToConversation", stay, "late").last());
        assertTrue(call("leaveConversation", stay).answers.isEmpty());
    }

    @Test
    public void aTokenNearItsEndIsRenewedByTheTokenServerUnlessItAnswersNoToken() throws Exception {
        // The token server listens on the configured host's port and is stopped in finally, even
        // if an assertion fails.
        TwilioTokenWebhook webhook = new TwilioTokenWebhook(Uri.parse(AppConfig.getChatTokenHost()).getPort());
        try {
            String guest = "guest" + tag;
            // First a user that the server can't make a token for, then one that it can.
            for (String uid : new String[]{"", guest}) {
                // A fresh instance per pass, so the second connection starts without the first
                // one's state.
                instance = new WXSDKInstance(RuntimeEnvironment.getApplication());
                // Both passes start from a guest token with two seconds left; only the uid sent to
                // the token server differs.
                String old = token(guest, 2);
                call("initChatClient", "{\"user\":{\"uid\":\"" + uid + "\"},\"chatToken\":\"" + old + "\"}");
                // Appending uid keeps the two passes' channels apart, and the empty uid gives the
                // plain stay name.
                String stay = "stay-" + agent + "-" + tag + uid;
                call("enterConversation", stay, "{\"name\":\"Ana\"}", "{\"name\":\"Desk\"}");
                call("getActiveConversationsWithCallback");
                // Less than three minutes left: the access manager asks for a new token at once.
                while (!new JWT(old).isExpired(0)) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                // One last drain after expiry runs anything the token server's answer posted at
                // the end.
                shadowOf(Looper.getMainLooper()).idle();

                String held = TwilioProvider.get().getTwilioToken();
                JSONObject sent = new JSONObject((String) call("sendMessageToConversation", stay, "still here").last());
                // For the empty uid no new token comes: the old one is kept and the expired
                // connection can't send. Otherwise a new token for the same identity is held and
                // the send succeeds.
                if (uid.isEmpty()) {
                    assertEquals(old, held);
                    assertEquals("{\"error\":\"Error no chat sent\"}", sent.toString());
                } else {
                    assertNotEquals(old, held);
                    assertEquals(guest, new JWT(held).getClaim("grants").asObject(Map.class).get("identity"));
                    assertEquals(guest, sent.getString("author"));
                }
            }
        } finally {
            webhook.stop();
        }
    }

    @Test
    public void aTokenRenewedBeforeAnyClientConnectedIsOnlyKept() throws Exception {
        TwilioTokenWebhook webhook = new TwilioTokenWebhook(Uri.parse(AppConfig.getChatTokenHost()).getPort());
        try {
            // The token expired a minute ago, so renewal is due at once, before any client could
            // connect.
            String old = token("guest" + tag, -60);
            call("initChatClient", "{\"user\":{\"uid\":\"guest" + tag + "\"},\"chatToken\":\"" + old + "\"}");
            // Waits at most 100 rounds of 50 ms, about five seconds, for the held token to change.
            for (int i = 0; i < 100 && old.equals(TwilioProvider.get().getTwilioToken()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertNotEquals(old, TwilioProvider.get().getTwilioToken());
            // The renewed token is kept, but no client is made from it, so the module still
            // answers NOT_READY.
            assertEquals("{\"error\":\"NOT_READY\"}", call("getActiveConversationsWithCallback").last());
        } finally {
            webhook.stop();
        }
    }

    @Test
    public void accessManagerWarnsThreeMinutesAheadThenExpires() {
        List<String> heard = new ArrayList<>();
        // With 120 seconds left the token is already under the three-minute mark, so willExpire
        // fires when the looper first runs.
        AccessManager manager = new AccessManager(token("guest" + tag, 120), new AccessManager.Listener() {
            @Override
            public void onTokenWillExpire(AccessManager accessManager) {
                heard.add("willExpire");
            }

            @Override
            public void onTokenExpired(AccessManager accessManager) {
                heard.add("expired");
            }

            @Override
            public void onError(AccessManager accessManager, String error) {
                heard.add(error);
            }
        });
        manager.addTokenUpdateListener(newToken -> heard.add("updated"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("willExpire"), heard);
        // 121 seconds takes the clock past exp, firing expired; the update listener has not fired
        // yet.
        idle(121);
        assertEquals(Arrays.asList("willExpire", "expired"), heard);

        heard.clear();
        String valid = token("guest" + tag, 3600);
        manager.updateToken(valid);
        // With a fresh hour-long token, 600 seconds leaves 3000 seconds, well above three minutes,
        // so no new warning follows the update.
        idle(600);
        // A malformed token reports Error parsing token through onError and leaves the valid token
        // in place, unexpired.
        manager.updateToken("not a token");
        assertEquals(Arrays.asList("updated", "Error parsing token"), heard);
        assertEquals(valid, manager.getToken());
        assertFalse(manager.isTokenExpired());
    }

    @Test
    public void createChatManagerNamesTwilioProviderForTwilioOnly() {
        // createChatManager answers a provider class. Only the exact upper-case TWILIO names one;
        // another case, or no provider, gives null.
        assertEquals(TwilioProvider.class, ChatProviderFactory.createChatManager(RuntimeEnvironment.getApplication(), "d", "{\"provider\":\"TWILIO\"}"));
        assertNull(ChatProviderFactory.createChatManager(RuntimeEnvironment.getApplication(), "d", "{\"provider\":\"twilio\"}"));
        assertNull(ChatProviderFactory.createChatManager(RuntimeEnvironment.getApplication(), "d", "{}"));
    }
}
