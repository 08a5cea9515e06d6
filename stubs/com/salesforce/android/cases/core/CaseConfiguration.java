/*
 * Stand-in for the Salesforce Service SDK's case configuration (its community servers can't be had here).
 */
package com.salesforce.android.cases.core;

public class CaseConfiguration {
    private final String communityUrl;
    private final String caseActionName;
    private final CaseClientCallbacks callbacks;

    private CaseConfiguration(Builder builder) {
        communityUrl = builder.communityUrl;
        caseActionName = builder.caseActionName;
        callbacks = builder.callbacks;
    }

    public String getCommunityUrl() {
        return communityUrl;
    }

    public String getCaseActionName() {
        return caseActionName;
    }

    public CaseClientCallbacks getCallbacks() {
        return callbacks;
    }

    public static class Builder {
        private final String communityUrl;
        private final String caseActionName;
        private CaseClientCallbacks callbacks;

        public Builder(String communityUrl, String caseActionName) {
            this.communityUrl = communityUrl;
            this.caseActionName = caseActionName;
        }

        public Builder callbacks(CaseClientCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public CaseConfiguration build() {
            return new CaseConfiguration(this);
        }
    }
}
