/*
 * Stand-in for the Salesforce Service SDK's pre-chat user data (its Live Agent servers can't be had here).
 */
package com.salesforce.android.chat.core.model;

import java.io.Serializable;

public class ChatUserData implements Serializable {
    private final String agentLabel;
    private final Object value;
    private final boolean displayedToAgent;
    private final String[] transcriptFields;

    public ChatUserData(String agentLabel, Object value, boolean displayedToAgent, String... transcriptFields) {
        this.agentLabel = agentLabel;
        this.value = value;
        this.displayedToAgent = displayedToAgent;
        this.transcriptFields = transcriptFields;
    }

    public String getAgentLabel() {
        return agentLabel;
    }

    public Object getValue() {
        return value;
    }
}
