/*
 * Stand-in for the Salesforce Service SDK's record that a chat finds or creates (its Live Agent servers can't
 * be had here).
 */
package com.salesforce.android.chat.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatEntity implements Serializable {
    private final String salesforceObjectType;
    private final boolean showOnCreate;
    private final List<ChatEntityField> chatEntityFields;
    private final String linkToTranscriptField;

    private ChatEntity(Builder builder, String salesforceObjectType) {
        this.salesforceObjectType = salesforceObjectType;
        this.showOnCreate = builder.showOnCreate;
        this.chatEntityFields = new ArrayList<>(builder.chatEntityFields);
        this.linkToTranscriptField = builder.linkToTranscriptField;
    }

    public static class Builder {
        private boolean showOnCreate;
        private final List<ChatEntityField> chatEntityFields = new ArrayList<>();
        private String linkToTranscriptField;

        public Builder showOnCreate(boolean showOnCreate) {
            this.showOnCreate = showOnCreate;
            return this;
        }

        public Builder addChatEntityField(ChatEntityField chatEntityField) {
            chatEntityFields.add(chatEntityField);
            return this;
        }

        public Builder linkToTranscriptField(String linkToTranscriptField) {
            this.linkToTranscriptField = linkToTranscriptField;
            return this;
        }

        public ChatEntity build(String salesforceObjectType) {
            return new ChatEntity(this, salesforceObjectType);
        }
    }
}
