/*
 * Stand-in for uni-app's JavaScript callback: invoke answers once, invokeAndKeepAlive may answer
 * many times.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
