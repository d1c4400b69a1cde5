/*
 * Each calculate method converts a JS JSON object into one RouteSearch query: drive, bus, ride,
 * walk, truck or drive plan. It sends the query asynchronously on a new RouteSearch built from the
 * given Context. The listener then answers the JS callback with errorCode and a result object
 * converted back to JSON. Every query builder starts from convertToFromAndTo, which returns null
 * unless both "from" and "to" are present. That null, or an AMapException inside the try block,
 * falls through to a single callback with errorCode -1. Because each call has its own RouteSearch
 * and listener, concurrent calls never share callbacks.
 */
package com.velrotor.amapuni.search.route;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRoutePlanResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.TruckRouteRestult;
import com.amap.api.services.route.WalkRouteResult;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

public class AMapRouteSearchManager {

    /**
     * The manager holds no per-call state, so one lazily created instance serves every request.
     */
    private static AMapRouteSearchManager instance;

    public static AMapRouteSearchManager getInstance(){
        if(instance == null){
            synchronized (AMapRouteSearchManager.class){
                if (instance == null){
                    instance = new AMapRouteSearchManager();
                }
            }
        }

        return instance;
    }

    private AMapRouteSearchManager(){}

    /**
     * Shared pattern for every calculate method: build the query, and if it is non-null create a
     * RouteSearch with a listener that captures jsCallback, then send. Only the listener method
     * matching the query type forwards anything. jsCallback is invoked at most once, by either the
     * listener or the failure block.
     */
    public void calculateDriveRoute(Context context, JSONObject object, final UniJSCallback jsCallback) {
        try {
            RouteSearch.DriveRouteQuery query = convertToDriveRouteQuery(object);
            if (query != null) {
                RouteSearch routeSearch = new RouteSearch(context);
                routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
                    // Left empty because this RouteSearch only sends a drive query.
                    @Override
                    public void onBusRouteSearched(BusRouteResult result, int errorCode) {

                    }

                    @Override
                    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
                        if(jsCallback != null){
                            JSONObject data = new JSONObject();
                            data.put("errorCode", errorCode);
                            // convertDriveRouteResult returns an empty object for a null result,
                            // so "result" is present in every listener reply, including failed
                            // searches.
                            data.put("result", convertDriveRouteResult(result));
                            jsCallback.invoke(data);
                        }
                    }

                    @Override
                    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {

                    }

                    @Override
                    public void onRideRouteSearched(RideRouteResult result, int errorCode) {

                    }
                });

                routeSearch.calculateDriveRouteAsyn(query);
                // Returning here means the -1 block below runs only when no query was sent.
                return;
            }
        } catch (AMapException e) {
            e.printStackTrace();
        }

        // Reached when "from" or "to" is missing, or when an AMapException was thrown. This reply
        // carries only the fixed -1 and no "result" key, unlike listener replies.
        if (jsCallback != null){
            JSONObject data = new JSONObject();
            data.put("errorCode", -1);
            jsCallback.invoke(data);
        }
    }

    /**
     * Same flow as calculateDriveRoute; here onBusRouteSearched is the only listener method that
     * answers.
     */
    public void calculateBusRoute(Context context, JSONObject object, final UniJSCallback jsCallback) {
        try {
            RouteSearch.BusRouteQuery query = convertToBusRouteQuery(object);
            if (query != null) {
                RouteSearch routeSearch = new RouteSearch(context);
                routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
                    @Override
                    public void onBusRouteSearched(BusRouteResult result, int errorCode) {
                        if(jsCallback != null){
                            JSONObject data = new JSONObject();
                            data.put("errorCode", errorCode);
                            // Bus results reuse the drive result's shape: paths plus taxiCost.
                            data.put("result", convertBusRouteResult(result));
                            jsCallback.invoke(data);
                        }
                    }

                    @Override
                    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {

                    }

                    @Override
                    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {

                    }

                    @Override
                    public void onRideRouteSearched(RideRouteResult result, int errorCode) {

                    }
                });

                routeSearch.calculateBusRouteAsyn(query);
                return;
            }
        } catch (AMapException e) {
            e.printStackTrace();
        }

        if (jsCallback != null){
            JSONObject data = new JSONObject();
            data.put("errorCode", -1);
            jsCallback.invoke(data);
        }
    }

    /**
     * Same flow as calculateDriveRoute; only onRideRouteSearched answers, and the query carries
     * just the endpoints plus "extensions".
     */
    public void calculateRideRoute(Context context, JSONObject object, final UniJSCallback jsCallback) {
        try {
            RouteSearch.RideRouteQuery query = convertToRideRouteQuery(object);
            if (query != null) {
                RouteSearch routeSearch = new RouteSearch(context);
                routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
                    @Override
                    public void onBusRouteSearched(BusRouteResult result, int errorCode) {

                    }

                    @Override
                    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {

                    }

                    @Override
                    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {

                    }

                    @Override
                    public void onRideRouteSearched(RideRouteResult result, int errorCode) {
                        if(jsCallback != null){
                            JSONObject data = new JSONObject();
                            data.put("errorCode", errorCode);
                            data.put("result", convertRideRouteResult(result));
                            jsCallback.invoke(data);
                        }
                    }
                });

                routeSearch.calculateRideRouteAsyn(query);
                return;
            }
        } catch (AMapException e) {
            e.printStackTrace();
        }

        if (jsCallback != null){
            JSONObject data = new JSONObject();
            data.put("errorCode", -1);
            jsCallback.invoke(data);
        }
    }

    /**
     * Same flow as calculateDriveRoute; only onWalkRouteSearched answers.
     */
    public void calculateWalkRoute(Context context, JSONObject object, final UniJSCallback jsCallback) {
        try {
            RouteSearch.WalkRouteQuery query = convertToWalkRouteQuery(object);
            if (query != null) {
                RouteSearch routeSearch = new RouteSearch(context);
                routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
                    @Override
                    public void onBusRouteSearched(BusRouteResult result, int errorCode) {

                    }

                    @Override
                    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {

                    }

                    @Override
                    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
                        if(jsCallback != null){
                            JSONObject data = new JSONObject();
                            data.put("errorCode", errorCode);
                            data.put("result", convertWalkRouteResult(result));
                            jsCallback.invoke(data);
                        }
                    }

                    @Override
                    public void onRideRouteSearched(RideRouteResult result, int errorCode) {

                    }
                });

                routeSearch.calculateWalkRouteAsyn(query);
                return;
            }
        } catch (AMapException e) {
            e.printStackTrace();
        }

        if (jsCallback != null){
            JSONObject data = new JSONObject();
            data.put("errorCode", -1);
            jsCallback.invoke(data);
        }
    }

    /**
     * Truck searches report through their own listener interface set with
     * setOnTruckRouteSearchListener, so no empty stubs are needed.
     */
    public void calculateTruckRoute(Context context, JSONObject object, final UniJSCallback jsCallback) {
        try {
            RouteSearch.TruckRouteQuery query = convertToTruckRouteQuery(object);
            if (query != null) {
                RouteSearch routeSearch = new RouteSearch(context);
                routeSearch.setOnTruckRouteSearchListener(new RouteSearch.OnTruckRouteSearchListener() {
                    @Override
                    public void onTruckRouteSearched(TruckRouteRestult result, int errorCode) {
                        if(jsCallback != null){
                            JSONObject data = new JSONObject();
                            data.put("errorCode", errorCode);
                            data.put("result", convertTruckRouteResult(result));
                            jsCallback.invoke(data);
                        }
                    }
                });

                routeSearch.calculateTruckRouteAsyn(query);
                return;
            }
        } catch (AMapException e) {
            e.printStackTrace();
        }

        if (jsCallback != null){
            JSONObject data = new JSONObject();
            data.put("errorCode", -1);
            jsCallback.invoke(data);
        }
    }

    public void calculateDrivePlan(Context context, JSONObject object, final UniJSCallback jsCallback) {
        try {
            RouteSearch.DrivePlanQuery query = convertToDrivePlanQuery(object);
            if (query != null) {
                RouteSearch routeSearch = new RouteSearch(context);
                // Drive plans likewise use a separate listener, set with
                // setOnRoutePlanSearchListener.
                routeSearch.setOnRoutePlanSearchListener(new RouteSearch.OnRoutePlanSearchListener() {
                    @Override
                    public void onDriveRoutePlanSearched(DriveRoutePlanResult result, int errorCode) {
                        if(jsCallback != null){
                            JSONObject data = new JSONObject();
                            data.put("errorCode", errorCode);
                            data.put("result", convertDriveRoutePlanResult(result));
                            jsCallback.invoke(data);
                        }
                    }
                });

                routeSearch.calculateDrivePlanAsyn(query);
                return;
            }
        } catch (AMapException e) {
            e.printStackTrace();
        }

        if (jsCallback != null){
            JSONObject data = new JSONObject();
            data.put("errorCode", -1);
            jsCallback.invoke(data);
        }
    }

    /**
     * Same conversion as in the distance manager: a null object or missing keys give the point (0,
     * 0).
     */
    private LatLonPoint convertToLatLonPoint(JSONObject object) {
        double latitude = 0.0f, longitude = 0.0f;
        if (object != null) {
            latitude = object.getDoubleValue("latitude");
            longitude = object.getDoubleValue("longitude");
        }
        return new LatLonPoint(latitude, longitude);
    }

    /**
     * Returns an empty list for a null or empty array, never null.
     */
    private List<LatLonPoint> convertToLatLonPoints(JSONArray object) {
        List<LatLonPoint> latLonPoints = new ArrayList<LatLonPoint>();
        if (object != null && object.size() > 0) {
            for (int i = 0; i < object.size(); i ++) {
                latLonPoints.add(convertToLatLonPoint(object.getJSONObject(i)));
            }
        }
        return latLonPoints;
    }

    private RouteSearch.FromAndTo convertToFromAndTo(JSONObject object) {
        // Both keys must exist, but a key present with a null value passes the check and becomes
        // (0, 0) through convertToLatLonPoint. When this method returns null, every builder
        // returns null and the caller replies with -1.
        if (object != null && object.containsKey("from") && object.containsKey("to")) {
            LatLonPoint from = convertToLatLonPoint(object.getJSONObject("from"));
            LatLonPoint to = convertToLatLonPoint(object.getJSONObject("to"));

            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(from, to);
            if (object.containsKey("destinationPoiID")) {
                fromAndTo.setDestinationPoiID(object.getString("destinationPoiID"));
            }
            if (object.containsKey("destinationType")) {
                fromAndTo.setDestinationType(object.getString("destinationType"));
            }
            // JS must send this key in all lowercase, as "origintype".
            if (object.containsKey("origintype")) {
                fromAndTo.setOriginType(object.getString("origintype"));
            }
            if (object.containsKey("plateNumber")) {
                fromAndTo.setPlateNumber(object.getString("plateNumber"));
            }
            if (object.containsKey("plateProvince")) {
                fromAndTo.setPlateProvince(object.getString("plateProvince"));
            }
            if (object.containsKey("startPoiID")) {
                fromAndTo.setStartPoiID(object.getString("startPoiID"));
            }

            return fromAndTo;
        }

        return null;
    }

    private RouteSearch.DriveRouteQuery convertToDriveRouteQuery(JSONObject object) {
        RouteSearch.FromAndTo fromAndTo = convertToFromAndTo(object);
        if (fromAndTo != null) {
            // mode falls back to DRIVING_SINGLE_DEFAULT when absent. passedByPoints is null when
            // the key is absent but an empty list when the key holds null.
            int mode = object.containsKey("mode") ? object.getIntValue("mode"): RouteSearch.DRIVING_SINGLE_DEFAULT;
            List<LatLonPoint> passedByPoints = object.containsKey("passedByPoints") ?
                    convertToLatLonPoints(object.getJSONArray("passedByPoints")): null;

            List<List<LatLonPoint>> avoidPolygons = null;
            // Each inner array becomes one polygon. A null inner array yields an empty polygon,
            // and polygons stay null unless the key maps to a non-null array.
            if (object.containsKey("avoidpolygons") &&
                    object.getJSONArray("avoidpolygons") != null) {
                avoidPolygons = new ArrayList<List<LatLonPoint>>();
                JSONArray array = object.getJSONArray("avoidpolygons");
                for (int i = 0; i < array.size(); i ++) {
                    avoidPolygons.add(convertToLatLonPoints(array.getJSONArray(i)));
                }
            }

            // getString yields null when "avoidRoad" is missing, so the query is built without a
            // road to avoid.
            String avoidRoad = object.getString("avoidRoad");

            RouteSearch.DriveRouteQuery driveRouteQuery = new RouteSearch.DriveRouteQuery(fromAndTo, mode, passedByPoints, avoidPolygons, avoidRoad);
            if (object.containsKey("carType")) {
                driveRouteQuery.setCarType(object.getIntValue("carType"));
            }
            if (object.containsKey("exclude")) {
                driveRouteQuery.setExclude(object.getString("exclude"));
            }
            if (object.containsKey("extensions")) {
                driveRouteQuery.setExtensions(object.getString("extensions"));
            }
            if (object.containsKey("useFerry")) {
                driveRouteQuery.setUseFerry(object.getBooleanValue("useFerry"));
            }

            return driveRouteQuery;
        }

        return null;
    }

    private RouteSearch.BusRouteQuery convertToBusRouteQuery(JSONObject object) {
        RouteSearch.FromAndTo fromAndTo = convertToFromAndTo(object);
        if (fromAndTo != null) {
            // mode defaults to BUS_DEFAULT and nightFlag to 0, while city may be null when the key
            // is missing.
            int mode = object.containsKey("mode") ? object.getIntValue("mode"): RouteSearch.BUS_DEFAULT;
            String city = object.getString("city");
            int nightFlag = object.containsKey("nightFlag") ? object.getIntValue("nightFlag"): 0;


            RouteSearch.BusRouteQuery busRouteQuery = new RouteSearch.BusRouteQuery(fromAndTo, mode, city, nightFlag);
            // The optional destination city is set only when "cityd" is given; otherwise the query
            // keeps the single city passed above.
            if (object.containsKey("cityd")) {
                busRouteQuery.setCityd(object.getString("cityd"));
            }
            if (object.containsKey("extensions")) {
                busRouteQuery.setExtensions(object.getString("extensions"));
            }

            return busRouteQuery;
        }

        return null;
    }

    private RouteSearch.RideRouteQuery convertToRideRouteQuery(JSONObject object) {
        RouteSearch.FromAndTo fromAndTo = convertToFromAndTo(object);
        if (fromAndTo != null) {
            // Ride queries take only the endpoints; "extensions" is the one optional setting read.
            RouteSearch.RideRouteQuery rideRouteQuery = new RouteSearch.RideRouteQuery(fromAndTo);
            if (object.containsKey("extensions")) {
                rideRouteQuery.setExtensions(object.getString("extensions"));
            }

            return rideRouteQuery;
        }

        return null;
    }

    private RouteSearch.WalkRouteQuery convertToWalkRouteQuery(JSONObject object) {
        RouteSearch.FromAndTo fromAndTo = convertToFromAndTo(object);
        if (fromAndTo != null) {
            // Walk queries take only the endpoints; "extensions" is the one optional setting read.
            RouteSearch.WalkRouteQuery walkRouteQuery = new RouteSearch.WalkRouteQuery(fromAndTo);
            if (object.containsKey("extensions")) {
                walkRouteQuery.setExtensions(object.getString("extensions"));
            }

            return walkRouteQuery;
        }

        return null;
    }

    private RouteSearch.TruckRouteQuery convertToTruckRouteQuery(JSONObject object) {
        RouteSearch.FromAndTo fromAndTo = convertToFromAndTo(object);
        if (fromAndTo != null) {
            // Defaults when keys are absent: mode TRUCK_AVOID_CONGESTION and truckSize
            // TRUCK_SIZE_LIGHT. passedByPoints follows the same null-versus-empty rule as in the
            // drive query.
            int mode = object.containsKey("mode") ? object.getIntValue("mode"): RouteSearch.TRUCK_AVOID_CONGESTION;
            List<LatLonPoint> passedByPoints = object.containsKey("passedByPoints") ?
                    convertToLatLonPoints(object.getJSONArray("passedByPoints")): null;
            int truckSize = object.containsKey("truckSize") ? object.getIntValue("truckSize"): RouteSearch.TRUCK_SIZE_LIGHT;

            RouteSearch.TruckRouteQuery truckRouteQuery = new RouteSearch.TruckRouteQuery(fromAndTo, mode, passedByPoints, truckSize);
            if (object.containsKey("extensions")) {
                truckRouteQuery.setExtensions(object.getString("extensions"));
            }
            if (object.containsKey("truckAxis")) {
                // Dimension and weight setters run only for keys that are present, so absent ones
                // keep the query's own defaults.
                truckRouteQuery.setTruckAxis(object.getFloatValue("truckAxis"));
            }
            if (object.containsKey("truckHeight")) {
                truckRouteQuery.setTruckHeight(object.getFloatValue("truckHeight"));
            }
            if (object.containsKey("truckLoad")) {
                truckRouteQuery.setTruckLoad(object.getFloatValue("truckLoad"));
            }
            if (object.containsKey("truckWeight")) {
                truckRouteQuery.setTruckWeight(object.getFloatValue("truckWeight"));
            }
            if (object.containsKey("truckWidth")) {
                truckRouteQuery.setTruckWidth(object.getFloatValue("truckWidth"));
            }

            return truckRouteQuery;
        }

        return null;
    }

    private RouteSearch.DrivePlanQuery convertToDrivePlanQuery(JSONObject object) {
        RouteSearch.FromAndTo fromAndTo = convertToFromAndTo(object);
        if (fromAndTo != null) {
            // getIntValue reads missing keys as 0, so firstTime, interval and count all become 0
            // without any check when JS omits them.
            int firstTime = object.getIntValue("firstTime");
            int interval = object.getIntValue("interval");
            int count    = object.getIntValue("count");

            RouteSearch.DrivePlanQuery drivePlanQuery = new RouteSearch.DrivePlanQuery(fromAndTo, firstTime, interval, count);
            if (object.containsKey("carType")) {
                drivePlanQuery.setCarType(object.getIntValue("carType"));
            }
            if (object.containsKey("destParentPoiID")) {
                drivePlanQuery.setDestParentPoiID(object.getString("destParentPoiID"));
            }
            // Unlike the drive query, mode has no default here and is set only when given.
            if (object.containsKey("mode")) {
                drivePlanQuery.setMode(object.getIntValue("mode"));
            }

            return drivePlanQuery;
        }

        return null;
    }

    /**
     * A null result gives an empty object. JSON.toJSON converts the library's path objects into
     * fastjson structures for the JS side.
     */
    private JSONObject convertDriveRouteResult(DriveRouteResult result) {
        JSONObject data = new JSONObject();
        if (result != null) {
            data.put("paths", JSON.toJSON(result.getPaths()));
            data.put("taxiCost", result.getTaxiCost());
        }

        return  data;
    }

    private JSONObject convertBusRouteResult(BusRouteResult result) {
        JSONObject data = new JSONObject();
        if (result != null) {
            data.put("paths", JSON.toJSON(result.getPaths()));
            data.put("taxiCost", result.getTaxiCost());
        }

        return  data;
    }


    /**
     * Ride and walk results carry only paths, with no taxiCost.
     */
    private JSONObject convertRideRouteResult(RideRouteResult result) {
        JSONObject data = new JSONObject();
        if (result != null) {
            data.put("paths", JSON.toJSON(result.getPaths()));
        }

        return  data;
    }


    private JSONObject convertWalkRouteResult(WalkRouteResult result) {
        JSONObject data = new JSONObject();
        if (result != null) {
            data.put("paths", JSON.toJSON(result.getPaths()));
        }

        return  data;
    }

    /**
     * Truck and plan results also return the start and target positions next to the paths.
     */
    private JSONObject convertTruckRouteResult(TruckRouteRestult result) {
        JSONObject data = new JSONObject();
        if (result != null) {
            data.put("paths", JSON.toJSON(result.getPaths()));
            data.put("startPos", JSON.toJSON(result.getStartPos()));
            data.put("targetPos", JSON.toJSON(result.getTargetPos()));
        }

        return  data;
    }

    private JSONObject convertDriveRoutePlanResult(DriveRoutePlanResult result) {
        JSONObject data = new JSONObject();
        if (result != null) {
            data.put("paths", JSON.toJSON(result.getPaths()));
            data.put("startPos", JSON.toJSON(result.getStartPos()));
            data.put("targetPos", JSON.toJSON(result.getTargetPos()));
            // Only plan results add timeInfos, the per-departure-time data that firstTime,
            // interval and count asked for.
            data.put("timeInfos", JSON.toJSON(result.getTimeInfos()));
        }

        return  data;
    }
}
