/*
 * Callbacks through which a chat provider hands its results back to the chat module. Conversation,
 * user and message data travel as plain strings, while unread counts come as ints.
 */
package es.obnotix.staychat.chatModule.chatProviders;

/**
 * ChatModuleProviderOutputProtocol
 * Respuestas generadas por el provider
 */

public interface ChatModuleProviderOutputProtocol {

    void responseInitChatClient();
    void responseGetIdentityCallBack(String identity);
    void responseGetActiveConversations(String channels);
    void responseGetUsersInConversationCallback(String users);
    void responseGetConversationMessagesCallBack(String messages);
    void responseGetConversationPreviousPageCallBack(String messages);
    /**
     * Receives the unread count as a number rather than a string, like
     * responseMarkMessagesAsReadCallBack below.
     */
    void responseGetUnreadMessagesCallBack(int unreadMessages);
    void responseEnterConversation(String conversations);
    void responseMarkMessagesAsReadCallBack(int unreadMessages);
    void responseSendMessageToConversationCallBack(String response);
    void responseLeaveConversationCallBack(String response);
    void responseSetTypingCallBack();


}
