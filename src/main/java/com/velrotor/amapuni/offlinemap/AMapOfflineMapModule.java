package com.velrotor.amapuni.offlinemap;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * JS entry to offline maps: starts {@link AMapOfflineMapManager} and passes requests to the
 * SDK manager. Events arrive through the callback and the global event "onOfflineMapEvent".
 */
public class AMapOfflineMapModule extends UniModule {

    /**
     * Starts the offline manager for this page and keeps the callback for its events.
     */
    @UniJSMethod(uiThread = false)
    public void initOfflineMap(UniJSCallback callback) {
        // The callback is set before the manager starts, so any event raised while it starts
        // already has a callback.
        AMapOfflineMapManager manager = AMapOfflineMapManager.getInstance();
        manager.setOfflineMapCallback(callback);
        manager.initOfflineMap(mUniSDKInstance);
    }

    /**
     * Downloads a city's offline map; progress arrives as onDownload events.
     */
    @UniJSMethod(uiThread = false)
    public void downloadByCityName(String city) {
        // While getOfflineMapManager gives null, the request is dropped and no event follows.
        OfflineMapManager manager = AMapOfflineMapManager.getInstance().getOfflineMapManager();
        if (manager != null) {
            try {
                manager.downloadByCityName(city);
            } catch (AMapException e) {
                // The exception is only logged; JS gets no event for it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks a city for a newer map; answers with an onCheckUpdate event.
     */
    @UniJSMethod(uiThread = false)
    public void updateOfflineCityByName(String city) {
        OfflineMapManager manager = AMapOfflineMapManager.getInstance().getOfflineMapManager();
        if (manager != null) {
            try {
                manager.updateOfflineCityByName(city);
            } catch (AMapException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes a city's offline map; answers with an onRemove event.
     */
    @UniJSMethod(uiThread = false)
    public void remove(String city) {
        OfflineMapManager manager = AMapOfflineMapManager.getInstance().getOfflineMapManager();
        if (manager != null) {
            // remove declares no AMapException, so it needs no try.
            manager.remove(city);
        }
    }

    /**
     * Stops the offline manager and releases the callback.
     */
    @UniJSMethod(uiThread = false)
    public void destroyOfflineMap() {
        // Also off the UI thread, like the other offline calls.
        AMapOfflineMapManager.getInstance().destroyOfflineMap();
    }
}
