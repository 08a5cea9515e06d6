/*
 * Stand-in for the Salesforce Service SDK's chat UI client (its Live Agent servers can't be had here): a chat
 * session starts a stand-in chat screen with the visitor name, the user data, the entities and the
 * UI flags.
 */
package com.salesforce.android.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.salesforce.android.chat.core.ChatConfiguration;
import com.salesforce.android.chat.core.model.ChatUserData;

import java.util.ArrayList;

public class ChatUIClient {
    public static final String ACTION_CHAT = "com.salesforce.android.chat.STAND_IN_CHAT";
    public static final String EXTRA_VISITOR_NAME = "visitor_name";
    /** A Bundle of each user data value as a string, under its agent label. */
    public static final String EXTRA_USER_DATA = "user_data";
    /** An ArrayList of the ChatEntity objects. */
    public static final String EXTRA_ENTITIES = "entities";
    public static final String EXTRA_PRE_CHAT_VIEW_DISABLED = "pre_chat_view_disabled";
    public static final String EXTRA_DEFAULT_TO_MINIMIZED = "default_to_minimized";

    private final ChatUIConfiguration configuration;

    ChatUIClient(ChatUIConfiguration configuration) {
        this.configuration = configuration;
    }

    public void startChatSession(Activity activity) {
        ChatConfiguration chatConfiguration = configuration.chatConfiguration;
        Bundle userData = new Bundle();
        for (ChatUserData data : chatConfiguration.getChatUserData()) {
            userData.putString(data.getAgentLabel(), String.valueOf(data.getValue()));
        }
        activity.startActivity(new Intent(ACTION_CHAT)
                .putExtra(EXTRA_VISITOR_NAME, chatConfiguration.getVisitorName())
                .putExtra(EXTRA_USER_DATA, userData)
                .putExtra(EXTRA_ENTITIES, new ArrayList<>(chatConfiguration.getChatEntities()))
                .putExtra(EXTRA_PRE_CHAT_VIEW_DISABLED, configuration.preChatViewDisabled)
                .putExtra(EXTRA_DEFAULT_TO_MINIMIZED, configuration.defaultToMinimized));
    }
}
