/*
 * Static helpers turn the JS side's JSON objects into AMap camera updates, bounds, location styles
 * and shape options, and turn AMap's LatLng and CameraPosition back into JSON. Each shape builder
 * starts from a fresh SDK options object and sets an optional key only when it is present, besides
 * the position, centre or points, which it sets regardless. Colours go through Color.parseColor,
 * and pixel widths through convertWidth, which depends on the density stored in sDisplayMetrics.
 * Point lists pass through convertToLatLngs, and marker icons through convertToIcon, which tries a
 * file path before an app asset. A null input gives null for single values, an empty list for
 * point arrays and a default options object for the builders.
 */
package com.velrotor.amapuni.map;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts between the JS side's JSON and AMap's map objects. A key that is absent leaves the
 * SDK's own default in place.
 */
public class GaodeMapConverter {

    /**
     * Set by the map component; widths are dp times its density, or plain pixels while it is null.
     */
    public static DisplayMetrics sDisplayMetrics = null;

    /**
     * {latitude, longitude}; a null object gives null.
     */
    public static LatLng convertToLatLng(JSONObject json) {
        // The null check lets callers pass getJSONObject results for absent keys straight through.
        if (json == null) {
            return null;
        }
        // getDoubleValue yields 0 for a missing key, so {latitude: 30} becomes the point (30, 0)
        // rather than failing.
        return new LatLng(json.getDoubleValue("latitude"), json.getDoubleValue("longitude"));
    }

    public static List<LatLng> convertToLatLngs(JSONArray array) {
        // A fresh list is returned even for null input, so callers can hand it to addAll without a
        // check.
        List<LatLng> points = new ArrayList<>();
        if (array != null) {
            for (int index = 0; index < array.size(); index++) {
                LatLng point = convertToLatLng(array.getJSONObject(index));
                // Null elements, which getJSONObject returns as null, are dropped, so [p, null, q]
                // gives two points and the list can be shorter than the array.
                if (point != null) {
                    points.add(point);
                }
            }
        }
        return points;
    }

    /**
     * Writes the same keys convertToLatLng reads, so a point survives the round trip.
     */
    public static JSONObject convertLatLng(LatLng latLng) {
        if (latLng == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("latitude", latLng.latitude);
        json.put("longitude", latLng.longitude);
        return json;
    }

    /**
     * {target, zoom, tilt, bearing} as one camera position.
     */
    public static CameraUpdate convertToCameraUpdate(JSONObject json) {
        if (json == null) {
            return null;
        }
        // The camera moves to a complete position at once; zoom, tilt and bearing each read as 0
        // when absent, and a missing target gives a null LatLng.
        return CameraUpdateFactory.newCameraPosition(new CameraPosition(
                convertToLatLng(json.getJSONObject("target")), json.getFloatValue("zoom"),
                json.getFloatValue("tilt"), json.getFloatValue("bearing")));
    }

    /**
     * Writes the same keys convertToCameraUpdate reads, with the target nested through
     * convertLatLng.
     */
    public static JSONObject convertCameraPosition(CameraPosition position) {
        if (position == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("target", convertLatLng(position.target));
        json.put("zoom", position.zoom);
        json.put("tilt", position.tilt);
        json.put("bearing", position.bearing);
        return json;
    }

    /**
     * {southwest, northeast}; a null object gives null.
     */
    public static LatLngBounds convertToLatLngBounds(JSONObject json) {
        if (json == null) {
            return null;
        }
        // A missing corner passes null to the LatLngBounds constructor.
        return new LatLngBounds(convertToLatLng(json.getJSONObject("southwest")),
                convertToLatLng(json.getJSONObject("northeast")));
    }

    /**
     * {myLocationType, interval, showMyLocation, strokeColor, radiusFillColor, strokeWidth}.
     */
    public static MyLocationStyle convertToMyLocationStyle(JSONObject json) {
        // Never null: a null object yields a style with only SDK defaults.
        MyLocationStyle style = new MyLocationStyle();
        if (json != null) {
            if (json.containsKey("myLocationType")) {
                // myLocationType is passed as the raw integer that the SDK's MyLocationStyle
                // constants use; no range check is made here.
                style.myLocationType(json.getIntValue("myLocationType"));
            }
            if (json.containsKey("interval")) {
                style.interval(json.getLongValue("interval"));
            }
            if (json.containsKey("showMyLocation")) {
                style.showMyLocation(json.getBooleanValue("showMyLocation"));
            }
            if (json.containsKey("strokeColor")) {
                // Color.parseColor takes strings such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException for anything it cannot read, which escapes this method.
                style.strokeColor(Color.parseColor(json.getString("strokeColor")));
            }
            if (json.containsKey("radiusFillColor")) {
                style.radiusFillColor(Color.parseColor(json.getString("radiusFillColor")));
            }
            if (json.containsKey("strokeWidth")) {
                // The stroke width arrives in dp and is scaled by convertWidth.
                style.strokeWidth(convertWidth(json.getFloatValue("strokeWidth")));
            }
        }
        return style;
    }

    /**
     * {position, title, snippet, icon, anchorU, anchorV, draggable, visible, alpha, rotateAngle,
     * zIndex, flat}. The icon is a file path, or else an asset path of the app.
     */
    public static MarkerOptions convertToMarkerOptions(Context context, JSONObject json) {
        MarkerOptions options = new MarkerOptions();
        if (json != null) {
            // The position is set even when the key is absent, passing null.
            options.position(convertToLatLng(json.getJSONObject("position")));
            if (json.containsKey("title")) {
                options.title(json.getString("title"));
            }
            if (json.containsKey("snippet")) {
                options.snippet(json.getString("snippet"));
            }
            if (json.containsKey("icon")) {
                BitmapDescriptor icon = convertToIcon(context, json.getString("icon"));
                // A failed icon load keeps the SDK's default icon instead of clearing it.
                if (icon != null) {
                    options.icon(icon);
                }
            }
            if (json.containsKey("anchorU") || json.containsKey("anchorV")) {
                // A lone anchor key keeps the other coordinate's current value, so {anchorU: 0.2}
                // calls anchor(0.2, getAnchorV()).
                options.anchor(json.containsKey("anchorU") ? json.getFloatValue("anchorU") : options.getAnchorU(),
                        json.containsKey("anchorV") ? json.getFloatValue("anchorV") : options.getAnchorV());
            }
            if (json.containsKey("draggable")) {
                options.draggable(json.getBooleanValue("draggable"));
            }
            if (json.containsKey("visible")) {
                options.visible(json.getBooleanValue("visible"));
            }
            if (json.containsKey("alpha")) {
                options.alpha(json.getFloatValue("alpha"));
            }
            if (json.containsKey("rotateAngle")) {
                options.rotateAngle(json.getFloatValue("rotateAngle"));
            }
            if (json.containsKey("zIndex")) {
                options.zIndex(json.getFloatValue("zIndex"));
            }
            if (json.containsKey("flat")) {
                options.setFlat(json.getBooleanValue("flat"));
            }
        }
        return options;
    }

    /**
     * {polylineId, points, width, color, zIndex, visible, geodesic, dottedLine}.
     */
    public static PolylineOptions convertToPolylineOptions(JSONObject json) {
        PolylineOptions options = new PolylineOptions();
        if (json != null) {
            // Points are always added; a missing or empty points array adds none.
            options.addAll(convertToLatLngs(json.getJSONArray("points")));
            if (json.containsKey("width")) {
                options.width(convertWidth(json.getFloatValue("width")));
            }
            if (json.containsKey("color")) {
                // The colour string is parsed the same way as elsewhere, with the same exception
                // on unreadable input.
                options.color(Color.parseColor(json.getString("color")));
            }
            if (json.containsKey("zIndex")) {
                options.zIndex(json.getFloatValue("zIndex"));
            }
            if (json.containsKey("visible")) {
                options.visible(json.getBooleanValue("visible"));
            }
            if (json.containsKey("geodesic")) {
                options.geodesic(json.getBooleanValue("geodesic"));
            }
            if (json.containsKey("dottedLine")) {
                options.setDottedLine(json.getBooleanValue("dottedLine"));
            }
        }
        return options;
    }

    /**
     * {circleId, center, radius, strokeWidth, strokeColor, fillColor, zIndex, visible}; the
     * radius is in metres.
     */
    public static CircleOptions convertToCircleOptions(JSONObject json) {
        CircleOptions options = new CircleOptions();
        if (json != null) {
            // The centre is set regardless of the key, null when absent.
            options.center(convertToLatLng(json.getJSONObject("center")));
            if (json.containsKey("radius")) {
                options.radius(json.getDoubleValue("radius"));
            }
            if (json.containsKey("strokeWidth")) {
                options.strokeWidth(convertWidth(json.getFloatValue("strokeWidth")));
            }
            if (json.containsKey("strokeColor")) {
                options.strokeColor(Color.parseColor(json.getString("strokeColor")));
            }
            if (json.containsKey("fillColor")) {
                options.fillColor(Color.parseColor(json.getString("fillColor")));
            }
            if (json.containsKey("zIndex")) {
                options.zIndex(json.getFloatValue("zIndex"));
            }
            if (json.containsKey("visible")) {
                options.visible(json.getBooleanValue("visible"));
            }
        }
        return options;
    }

    /**
     * {polygonId, points, strokeWidth, strokeColor, fillColor, zIndex, visible}.
     */
    public static PolygonOptions convertToPolygonOptions(JSONObject json) {
        PolygonOptions options = new PolygonOptions();
        if (json != null) {
            options.addAll(convertToLatLngs(json.getJSONArray("points")));
            if (json.containsKey("strokeWidth")) {
                options.strokeWidth(convertWidth(json.getFloatValue("strokeWidth")));
            }
            if (json.containsKey("strokeColor")) {
                options.strokeColor(Color.parseColor(json.getString("strokeColor")));
            }
            if (json.containsKey("fillColor")) {
                options.fillColor(Color.parseColor(json.getString("fillColor")));
            }
            if (json.containsKey("zIndex")) {
                options.zIndex(json.getFloatValue("zIndex"));
            }
            if (json.containsKey("visible")) {
                options.visible(json.getBooleanValue("visible"));
            }
        }
        return options;
    }

    /**
     * With density 2.0 a width of 3 becomes 6 pixels; before the map component sets
     * sDisplayMetrics the same 3 is used as 3 pixels, so widths converted early come out thinner
     * on dense screens.
     */
    private static float convertWidth(float dp) {
        return sDisplayMetrics != null ? dp * sDisplayMetrics.density : dp;
    }

    private static BitmapDescriptor convertToIcon(Context context, String path) {
        if (path == null) {
            return null;
        }
        // An existing regular file on disk wins over an asset of the same relative path;
        // directories and missing paths fall through to the asset lookup.
        if (new File(path).isFile()) {
            return BitmapDescriptorFactory.fromPath(path);
        }
        // Asset paths are relative to the app's assets folder, such as "img/pin.png";
        // try-with-resources closes the stream once decoding ends.
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
