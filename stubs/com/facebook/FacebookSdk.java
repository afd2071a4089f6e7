// Stand-in for the Facebook SDK's entry point: Facebook's services are not here, so there is
// nothing to set up.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    /**
     * Does nothing here, while the Facebook SDK's sdkInitialize sets the SDK up for use.
     */
    public static void sdkInitialize(Context context) {
    }
}
