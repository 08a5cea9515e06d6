/*
 * Stand-in for the Salesforce Service SDK's chat UI configuration (its Live Agent servers can't be had here).
 */
package com.salesforce.android.chat.ui;

import com.salesforce.android.chat.core.ChatConfiguration;

/**
 * Holds the chat configuration and the pre-chat and minimized flags set on the Builder;
 * ChatUIClient.startChatSession reads them into the chat screen's intent extras.
 */
public class ChatUIConfiguration {
    final ChatConfiguration chatConfiguration;
    final boolean preChatViewDisabled;
    final boolean defaultToMinimized;

    private ChatUIConfiguration(Builder builder) {
        chatConfiguration = builder.chatConfiguration;
        preChatViewDisabled = builder.preChatViewDisabled;
        defaultToMinimized = builder.defaultToMinimized;
    }

    public static class Builder {
        private ChatConfiguration chatConfiguration;
        private boolean preChatViewDisabled;
        private boolean defaultToMinimized;

        public Builder chatConfiguration(ChatConfiguration chatConfiguration) {
            this.chatConfiguration = chatConfiguration;
            return this;
        }

        public Builder disablePreChatView(boolean preChatViewDisabled) {
            this.preChatViewDisabled = preChatViewDisabled;
            return this;
        }

        public Builder defaultToMinimized(boolean defaultToMinimized) {
            this.defaultToMinimized = defaultToMinimized;
            return this;
        }

        public ChatUIConfiguration build() {
            return new ChatUIConfiguration(this);
        }
    }
}
