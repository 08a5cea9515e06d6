/*
 * Stand-in for the Salesforce Service SDK's chat core (its Live Agent servers can't be had here): no agent is
 * online, so an availability check answers NoAgentsAvailable.
 */
package com.salesforce.android.chat.core;

import com.salesforce.android.chat.core.model.AvailabilityState;
import com.salesforce.android.service.common.utilities.control.Async;

public final class ChatCore {

    private ChatCore() { }

    public static AgentAvailabilityClient configureAgentAvailability(ChatConfiguration configuration) {
        return new AgentAvailabilityClient();
    }

    public static class AgentAvailabilityClient {
        public Async<AvailabilityState> check() {
            return new Async<>(new AvailabilityState(AvailabilityState.Status.NoAgentsAvailable));
        }
    }
}
