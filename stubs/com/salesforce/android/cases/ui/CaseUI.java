/*
 * Stand-in for the Salesforce Service SDK's case UI (its community servers can't be had here): one instance,
 * which keeps the configuration its clients use.
 */
package com.salesforce.android.cases.ui;

import android.content.Context;

import com.salesforce.android.service.common.utilities.control.Async;

public class CaseUI {
    private static final CaseUI instance = new CaseUI();

    private CaseUIConfiguration configuration;

    public static CaseUI with(Context context) {
        return instance;
    }

    public void configure(CaseUIConfiguration configuration) {
        this.configuration = configuration;
    }

    public Async<CaseUIClient> uiClient() {
        return new Async<>(new CaseUIClient(configuration));
    }
}
