/*
 * Each exposed method forwards its JSON parameters and callback to a shared search manager, adding
 * the Android context of the uni-app instance this module is bound to, so mUniSDKInstance must be
 * set before any call. Route kinds go to AMapRouteSearchManager and distance requests to
 * AMapDistanceSearchManager; answers arrive later through the callback, except for the total
 * distance, which is returned directly.
 */
package com.velrotor.amapuni.search;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.amapuni.search.distance.AMapDistanceSearchManager;
import com.velrotor.amapuni.search.route.AMapRouteSearchManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The gaode-search module: hands route and distance searches from JS to the search managers,
 * with the page's context.
 */
public class AMapSearchModule extends UniModule {

    @UniJSMethod
    public void calculateDriveRoute(JSONObject params, UniJSCallback callback) {
        // The callback is passed on untouched; the manager alone decides when and how often it is
        // answered.
        AMapRouteSearchManager.getInstance().calculateDriveRoute(mUniSDKInstance.getContext(), params, callback);
    }

    @UniJSMethod
    public void calculateBusRoute(JSONObject params, UniJSCallback callback) {
        AMapRouteSearchManager.getInstance().calculateBusRoute(mUniSDKInstance.getContext(), params, callback);
    }

    @UniJSMethod
    public void calculateRideRoute(JSONObject params, UniJSCallback callback) {
        AMapRouteSearchManager.getInstance().calculateRideRoute(mUniSDKInstance.getContext(), params, callback);
    }

    @UniJSMethod
    public void calculateWalkRoute(JSONObject params, UniJSCallback callback) {
        AMapRouteSearchManager.getInstance().calculateWalkRoute(mUniSDKInstance.getContext(), params, callback);
    }

    @UniJSMethod
    public void calculateTruckRoute(JSONObject params, UniJSCallback callback) {
        AMapRouteSearchManager.getInstance().calculateTruckRoute(mUniSDKInstance.getContext(), params, callback);
    }

    @UniJSMethod
    public void calculateDrivePlan(JSONObject params, UniJSCallback callback) {
        AMapRouteSearchManager.getInstance().calculateDrivePlan(mUniSDKInstance.getContext(), params, callback);
    }

    @UniJSMethod
    public void calculateRouteDistance(JSONObject params, UniJSCallback callback) {
        // This manager is obtained with the context instead of receiving it on each call.
        AMapDistanceSearchManager.getInstance(mUniSDKInstance.getContext()).calculateRouteDistance(params, callback);
    }

    /**
     * Blocks on one request per leg, so it runs off the UI thread and returns the totals to JS.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject calculateRouteTotalDistance(JSONArray locations, int type) {
        // The returned object becomes the JS return value, with no callback involved.
        return AMapDistanceSearchManager.getInstance(mUniSDKInstance.getContext()).calculateRouteTotalDistance(locations, type);
    }
}
