/*
 * Stand-in for uni-app's page instance, which is not served anywhere.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance extends AbsSDKInstance {

    public UniSDKInstance(Context context) {
        super(context);
    }
}
