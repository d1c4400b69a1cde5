/*
 * Turns JS-side JSON into distance queries and sends the results back as JSON.
 * calculateRouteDistance sends one asynchronous query, and its answer comes back through
 * onDistanceSearched on a fresh manager. calculateRouteTotalDistance instead runs one blocking
 * query per leg on the singleton's own search object and returns the totals directly. The point
 * and query converters below serve both paths.
 */
package com.velrotor.amapuni.search.distance;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DistanceItem;
import com.amap.api.services.route.DistanceResult;
import com.amap.api.services.route.DistanceSearch;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that bridges the DistanceSearch service to the JS side. Each manager is also its own
 * listener, so every async result arrives in onDistanceSearched of the manager made for its call.
 */
public class AMapDistanceSearchManager implements DistanceSearch.OnDistanceSearchListener {

    /**
     * Created on the first getInstance call, and the Context passed at that time is kept for good.
     * Contexts passed in later calls are ignored, though each per-call manager still copies the
     * stored one.
     */
    private static AMapDistanceSearchManager instance;

    public static AMapDistanceSearchManager getInstance(Context context) {
        if(instance == null){
            synchronized (AMapDistanceSearchManager.class){
                if (instance == null){
                    instance = new AMapDistanceSearchManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * If the DistanceSearch constructor throws, the exception is only printed and mDistanceSearch
     * stays null. A null search object makes calculateRouteTotalDistance return zeros and leaves
     * calculateRouteDistance without any answer.
     */
    private AMapDistanceSearchManager(Context context){
        mContext = context;
        try {
            mDistanceSearch = new DistanceSearch(context);
            mDistanceSearch.setDistanceSearchListener(this);
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }

    private final Context mContext;

    private DistanceSearch mDistanceSearch = null;

    public void calculateRouteDistance(JSONObject params, UniJSCallback callback) {
        // Each call gets a manager of its own, whose search object answers only this callback,
        // however many calls are still waiting. With no search object the callback is never
        // invoked.
        AMapDistanceSearchManager request = new AMapDistanceSearchManager(mContext);
        // Stored before the query is sent, so the field is already set when onDistanceSearched
        // fires for this request.
        request.mDistanceSearchCallback = callback;
        if (request.mDistanceSearch != null) {
            // The asynchronous send returns at once; the result later reaches this request
            // object's own listener, not the singleton's.
            request.mDistanceSearch.calculateRouteDistanceAsyn(convertToDistanceQuery(params));
        }
    }

    // Sums distance and duration over each consecutive pair of locations
    public JSONObject calculateRouteTotalDistance(JSONArray locations, int type) {
        // Locations A, B, C give two legs, A→B and B→C. If those return 1000 m/120 s and 500 m/60
        // s, the result is totalDistance 1500 and totalDuration 180. With fewer than two locations
        // both totals stay 0.
        float totalDistance = 0.0f;
        float totalDuration = 0.0f;
        if (mDistanceSearch != null && locations != null && locations.size() >= 2) {
            for (int i = 0; i < locations.size() - 1; i ++) {
                JSONObject from = locations.getJSONObject(i);
                JSONObject to = locations.getJSONObject(i + 1);
                DistanceSearch.DistanceQuery query = new DistanceSearch.DistanceQuery();
                List<LatLonPoint> points = new ArrayList<LatLonPoint>();
                points.add(convertToLatLonPoint(from));
                query.setOrigins(points);
                query.setDestination(convertToLatLonPoint(to));
                query.setType(type);
                try {
                    // A blocking call, so the caller's thread waits once per leg. A leg that
                    // throws or returns no items adds nothing to either sum, and the loop moves on
                    // to the next leg.
                    DistanceResult result = mDistanceSearch.calculateRouteDistance(query);
                    if (result != null) {
                        List<DistanceItem> items = result.getDistanceResults();
                        if (items != null && items.size() > 0) {
                            // Each leg has a single origin, so only the first item carries its
                            // figures.
                            totalDistance += items.get(0).getDistance();
                            totalDuration += items.get(0).getDuration();
                        }
                    }
                } catch (AMapException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject data = new JSONObject();
        data.put("totalDistance", totalDistance);
        data.put("totalDuration", totalDuration);
        return data;
    }

    private UniJSCallback mDistanceSearchCallback = null;

    @Override
    public void onDistanceSearched(DistanceResult distanceResult, int errorCode) {
        // The singleton never has a callback set, so only managers built by calculateRouteDistance
        // report from here.
        if (mDistanceSearchCallback != null) {
            JSONObject data = new JSONObject();
            data.put("errorCode", errorCode);
            // errorCode is sent every time, but distanceResults only on success with a non-null
            // result. JS must check errorCode before reading it.
            if (errorCode == AMapException.CODE_AMAP_SUCCESS && distanceResult != null) {
                data.put("distanceResults", JSON.toJSON(distanceResult.getDistanceResults()));
            }
            mDistanceSearchCallback.invoke(data);
        }
    }

    /**
     * Keys that are absent leave the query's own defaults in place, and null params yields a
     * default query. A null "origins" array becomes an empty origin list.
     */
    public DistanceSearch.DistanceQuery convertToDistanceQuery(JSONObject params) {
        DistanceSearch.DistanceQuery query = new DistanceSearch.DistanceQuery();
        if (params != null) {
            if (params.containsKey("origins")) {
                query.setOrigins(convertToLatLonPoints(params.getJSONArray("origins")));
            }
            if (params.containsKey("destination")) {
                query.setDestination(convertToLatLonPoint(params.getJSONObject("destination")));
            }
            if (params.containsKey("type")) {
                query.setType(params.getIntValue("type"));
            }
        }

        return  query;
    }

    public LatLonPoint convertToLatLonPoint(JSONObject object) {
        // A null object, or missing keys (read as 0 by getDoubleValue), yields the point (0, 0)
        // rather than an error.
        double latitude = 0.0f, longitude = 0.0f;
        if (object != null) {
            latitude = object.getDoubleValue("latitude");
            longitude = object.getDoubleValue("longitude");
        }
        return new LatLonPoint(latitude, longitude);
    }

    /**
     * Returns an empty list, never null, for a null or empty array. Null elements become (0, 0)
     * points.
     */
    public List<LatLonPoint> convertToLatLonPoints(JSONArray object) {
        List<LatLonPoint> latLonPoints = new ArrayList<LatLonPoint>();
        if (object != null && object.size() > 0) {
            for (int i = 0; i < object.size(); i ++) {
                latLonPoints.add(convertToLatLonPoint(object.getJSONObject(i)));
            }
        }
        return latLonPoints;
    }
}
