/*
 * Static helpers that turn fastjson objects from the uni-app side into AMap search types and turn
 * a drive route result back into JSON. Point conversion is the base: point lists, the from/to pair
 * and finally the drive query are built from it. Missing parts give defaults or null instead of
 * exceptions, so callers must check for a null query.
 */
package com.velrotor.amapuni.search;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;

import java.util.ArrayList;
import java.util.List;

public class AMapSearchConverter {
  public static LatLonPoint convertToLatLonPoint(JSONObject jsonObject) {
    double latitude = 0;
    double longitude = 0;
    // A null object or missing keys leave the point at (0, 0), since getDoubleValue returns 0 for
    // absent keys.
    if (jsonObject != null) {
      latitude = jsonObject.getDoubleValue("latitude");
      longitude = jsonObject.getDoubleValue("longitude");
    }
    return new LatLonPoint(latitude, longitude);
  }

  public static List<LatLonPoint> convertToLatLonPoints(JSONArray jsonArray) {
    List<LatLonPoint> list = new ArrayList<>();
    if (jsonArray != null && jsonArray.size() > 0) {
      for (int i = 0; i < jsonArray.size(); i++) {
        list.add(convertToLatLonPoint(jsonArray.getJSONObject(i)));
      }
    }
    return list;
  }

  public static RouteSearch.FromAndTo convertToFromAndTo(JSONObject jsonObject) {
    RouteSearch.FromAndTo fromAndTo = null;
    // Returns null unless both from and to keys exist; a present but non-object value still
    // becomes a (0, 0) point. Each optional field is set only when its key is present.
    if (jsonObject != null && jsonObject.containsKey("from") && jsonObject
        .containsKey("to")) {
      LatLonPoint from =
          convertToLatLonPoint(jsonObject.getJSONObject("from"));
      LatLonPoint to =
          convertToLatLonPoint(jsonObject.getJSONObject("to"));
      fromAndTo = new RouteSearch.FromAndTo(from, to);
      if (jsonObject.containsKey("destinationPoiID")) {
        fromAndTo.setDestinationPoiID(jsonObject.getString("destinationPoiID"));
      }
      if (jsonObject.containsKey("destinationType")) {
        fromAndTo.setDestinationType(jsonObject.getString("destinationType"));
      }
      // The key is read in lower case as origintype.
      if (jsonObject.containsKey("origintype")) {
        fromAndTo.setOriginType(jsonObject.getString("origintype"));
      }
      if (jsonObject.containsKey("plateNumber")) {
        fromAndTo.setPlateNumber(jsonObject.getString("plateNumber"));
      }
      if (jsonObject.containsKey("plateProvince")) {
        fromAndTo.setPlateProvince(jsonObject.getString("plateProvince"));
      }
      if (jsonObject.containsKey("startPoiID")) {
        fromAndTo.setStartPoiID(jsonObject.getString("startPoiID"));
      }
    }
    return fromAndTo;
  }

  public static RouteSearch.DriveRouteQuery convertToDriveRouteQuery(JSONObject jsonObject) {
    RouteSearch.DriveRouteQuery query = null;
    if (jsonObject != null && jsonObject.containsKey("fromAndTo")) {
      RouteSearch.FromAndTo fromAndTo = convertToFromAndTo(jsonObject.getJSONObject("fromAndTo"));
      if (fromAndTo != null) {
        // Mode defaults to the SDK's single default driving strategy when absent.
        int mode = RouteSearch.DRIVING_SINGLE_DEFAULT;
        if (jsonObject.containsKey("mode")) {
          mode = jsonObject.getIntValue("mode");
        }
        // Stays null when absent, so the query gets no waypoints; a null array gives an empty
        // list.
        List<LatLonPoint> passedByPoints = null;
        if (jsonObject.containsKey("passedByPoints")) {
          passedByPoints = convertToLatLonPoints(jsonObject.getJSONArray("passedByPoints"));
        }
        List<List<LatLonPoint>> avoidPolygons = null;
        if (jsonObject.containsKey("avoidpolygons")) {
          JSONArray jsonArray = jsonObject.getJSONArray("avoidpolygons");
          if (jsonArray != null) {
            avoidPolygons = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
              // Each inner array is one polygon; a null inner entry becomes an empty point list.
              JSONArray pointArray = jsonArray.getJSONArray(i);
              avoidPolygons.add(convertToLatLonPoints(pointArray));
            }
          }
        }
        // May be null when the key is absent; it is passed to the query unchanged.
        String avoidRoad = jsonObject.getString("avoidRoad");
        query = new RouteSearch.DriveRouteQuery(fromAndTo, mode, passedByPoints, avoidPolygons, avoidRoad);
        if (jsonObject.containsKey("carType")) {
          query.setCarType(jsonObject.getIntValue("carType"));
        }
        if (jsonObject.containsKey("exclude")) {
          query.setExclude(jsonObject.getString("exclude"));
        }
        if (jsonObject.containsKey("extensions")) {
          query.setExtensions(jsonObject.getString("extensions"));
        }
        if (jsonObject.containsKey("useFerry")) {
          query.setUseFerry(jsonObject.getBooleanValue("useFerry"));
        }
      }
    }
    return query;
  }

  public static JSONObject convertDriveRouteResult(DriveRouteResult routeResult) {
    JSONObject jsonObject = new JSONObject();
    // Filled as AMapRouteSearchManager fills its drive answers; a null result stays empty.
    if (routeResult != null) {
      // JSON.toJSON turns the SDK path objects into fastjson arrays and objects.
      jsonObject.put("paths", JSON.toJSON(routeResult.getPaths()));
      jsonObject.put("taxiCost", routeResult.getTaxiCost());
    }
    return jsonObject;
  }
}
