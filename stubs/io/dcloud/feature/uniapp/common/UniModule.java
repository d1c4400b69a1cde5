/*
 * Stand-in for uni-app's module base class: the runtime sets mUniSDKInstance after creating the
 * module and calls onActivityDestroy when the page's Activity goes.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public abstract class UniModule {

    public AbsSDKInstance mUniSDKInstance;

    public void onActivityDestroy() {
    }
}
