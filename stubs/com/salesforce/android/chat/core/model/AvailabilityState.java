/*
 * Stand-in for the Salesforce Service SDK's agent availability (its Live Agent servers can't be had here).
 */
package com.salesforce.android.chat.core.model;

public class AvailabilityState {

    public enum Status {
        Unknown, NoAgentsAvailable, AgentsAvailable
    }

    private final Status status;

    public AvailabilityState(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
