/*
 * Stand-in for uni-app's runtime instance, which is not served anywhere: it holds the page's
 * Context and hands the events that the plug-in fires to a listener that the host may set.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public abstract class AbsSDKInstance {

    /**
     * Receives component events and global events.
     */
    public interface EventListener {
        void onEvent(String type, Object data);
    }

    private final Context mContext;
    private EventListener mEventListener = null;

    protected AbsSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public EventListener getEventListener() {
        return mEventListener;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        if (mEventListener != null) {
            mEventListener.onEvent(eventName, params);
        }
    }
}
