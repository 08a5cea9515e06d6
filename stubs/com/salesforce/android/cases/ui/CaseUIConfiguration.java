/*
 * Stand-in for the Salesforce Service SDK's case UI configuration (its community servers can't be had here).
 */
package com.salesforce.android.cases.ui;

import com.salesforce.android.cases.core.CaseConfiguration;

public class CaseUIConfiguration {
    final CaseConfiguration caseConfiguration;

    private CaseUIConfiguration(CaseConfiguration caseConfiguration) {
        this.caseConfiguration = caseConfiguration;
    }

    public static CaseUIConfiguration create(CaseConfiguration caseConfiguration) {
        return new CaseUIConfiguration(caseConfiguration);
    }
}
