/*
 * Stand-in for the Salesforce Service SDK's mapping of user data to a record field (its Live Agent servers
 * can't be had here).
 */
package com.salesforce.android.chat.core.model;

import java.io.Serializable;

public class ChatEntityField implements Serializable {
    private final String fieldName;
    private final ChatUserData chatUserData;
    private final boolean doFind;
    private final boolean doCreate;
    private final boolean isExactMatch;

    private ChatEntityField(Builder builder, String fieldName, ChatUserData chatUserData) {
        this.fieldName = fieldName;
        this.chatUserData = chatUserData;
        this.doFind = builder.doFind;
        this.doCreate = builder.doCreate;
        this.isExactMatch = builder.isExactMatch;
    }

    public static class Builder {
        private boolean doFind;
        private boolean doCreate;
        private boolean isExactMatch;

        public Builder doFind(boolean doFind) {
            this.doFind = doFind;
            return this;
        }

        public Builder doCreate(boolean doCreate) {
            this.doCreate = doCreate;
            return this;
        }

        public Builder isExactMatch(boolean isExactMatch) {
            this.isExactMatch = isExactMatch;
            return this;
        }

        public ChatEntityField build(String fieldName, ChatUserData chatUserData) {
            return new ChatEntityField(this, fieldName, chatUserData);
        }
    }
}
