/*
 * Stand-in for the Salesforce Service SDK's case callbacks (its community servers can't be had here).
 */
package com.salesforce.android.cases.core;

import java.util.Map;

public interface CaseClientCallbacks {

    /** Fields set on a new case that the user does not see. */
    Map<String, String> getHiddenFields();
}
