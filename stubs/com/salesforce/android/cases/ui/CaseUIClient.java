/*
 * Stand-in for the Salesforce Service SDK's case UI client (its community servers can't be had here): launch
 * starts a stand-in case screen with the community URL, the action name and the hidden fields.
 */
package com.salesforce.android.cases.ui;

import android.app.Activity;
import android.content.Intent;

import com.salesforce.android.cases.core.CaseConfiguration;

import java.util.HashMap;

public class CaseUIClient {
    public static final String ACTION_CASE = "com.salesforce.android.cases.STAND_IN_CASE";
    public static final String EXTRA_COMMUNITY_URL = "community_url";
    public static final String EXTRA_CASE_ACTION_NAME = "case_action_name";
    /** A HashMap of the hidden fields' names and values. */
    public static final String EXTRA_HIDDEN_FIELDS = "hidden_fields";

    private final CaseUIConfiguration configuration;

    CaseUIClient(CaseUIConfiguration configuration) {
        this.configuration = configuration;
    }

    public void launch(Activity activity) {
        CaseConfiguration caseConfiguration = configuration.caseConfiguration;
        activity.startActivity(new Intent(ACTION_CASE)
                .putExtra(EXTRA_COMMUNITY_URL, caseConfiguration.getCommunityUrl())
                .putExtra(EXTRA_CASE_ACTION_NAME, caseConfiguration.getCaseActionName())
                .putExtra(EXTRA_HIDDEN_FIELDS, new HashMap<>(caseConfiguration.getCallbacks().getHiddenFields())));
    }
}
