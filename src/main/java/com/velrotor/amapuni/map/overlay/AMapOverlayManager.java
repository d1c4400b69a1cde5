package com.velrotor.amapuni.map.overlay;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.Polyline;
import com.velrotor.amapuni.map.overlay.marker.AMapMoveMarker;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of the overlays that the JS side knows by id, looked up both ways, and
 * of the smooth-move state of its markers.
 */
public class AMapOverlayManager {

    /**
     * Created on first use and shared by every map in the process.
     */
    private static AMapOverlayManager instance = null;

    private final Map<String, Marker> mMarkers = new HashMap<>();
    private final Map<String, Polyline> mPolylines = new HashMap<>();
    private final Map<String, Circle> mCircles = new HashMap<>();
    private final Map<String, Polygon> mPolygons = new HashMap<>();
    /**
     * Move states are made lazily by getMoveMarker and keyed by marker id.
     */
    private final Map<String, AMapMoveMarker> mMoveMarkers = new HashMap<>();

    private AMapOverlayManager() {
    }

    public static synchronized AMapOverlayManager getInstance() {
        if (instance == null) {
            instance = new AMapOverlayManager();
        }
        return instance;
    }

    public void addMarker(String id, Marker marker) {
        // A repeated id replaces the earlier marker here. A move state already made under that id
        // still refers to the earlier marker.
        mMarkers.put(id, marker);
    }

    public void removeMarker(String id) {
        // Only the registry entry goes. The move state is dropped separately, through
        // removeMoveMarker.
        mMarkers.remove(id);
    }

    /**
     * The id under which the marker was added, or null for a marker that is not registered.
     */
    public String getMarkerId(Marker marker) {
        return findId(mMarkers, marker);
    }

    public void addPolyline(String id, Polyline polyline) {
        mPolylines.put(id, polyline);
    }

    public Polyline getPolyline(String id) {
        return mPolylines.get(id);
    }

    public void removePolyline(String id) {
        mPolylines.remove(id);
    }

    public String getPolylineId(Polyline polyline) {
        return findId(mPolylines, polyline);
    }

    public void addCircle(String id, Circle circle) {
        mCircles.put(id, circle);
    }

    public Circle getCircle(String id) {
        return mCircles.get(id);
    }

    public void removeCircle(String id) {
        mCircles.remove(id);
    }

    public void addPolygon(String id, Polygon polygon) {
        mPolygons.put(id, polygon);
    }

    public Polygon getPolygon(String id) {
        return mPolygons.get(id);
    }

    public void removePolygon(String id) {
        mPolygons.remove(id);
    }

    /**
     * The smooth-move state of a registered marker, made the first time it is asked for; null
     * for an id that names no marker.
     */
    public AMapMoveMarker getMoveMarker(String markerId) {
        // A move state, once made, is kept until it is removed, even after its marker is removed.
        AMapMoveMarker moveMarker = mMoveMarkers.get(markerId);
        if (moveMarker == null) {
            Marker marker = mMarkers.get(markerId);
            if (marker != null) {
                moveMarker = new AMapMoveMarker(marker);
                mMoveMarkers.put(markerId, moveMarker);
            }
        }
        return moveMarker;
    }

    /**
     * Stops the marker's move and drops its state.
     */
    public void removeMoveMarker(String markerId) {
        AMapMoveMarker moveMarker = mMoveMarkers.remove(markerId);
        if (moveMarker != null) {
            moveMarker.stopMove();
        }
    }

    public void removeAllMoveMarkers() {
        // Each move is stopped before the states are cleared, so no move keeps running
        // unreachable.
        for (AMapMoveMarker moveMarker : mMoveMarkers.values()) {
            moveMarker.stopMove();
        }
        mMoveMarkers.clear();
    }

    /**
     * A linear scan by equals. If one overlay is registered under two ids, the result is whichever
     * entry HashMap iterates first.
     */
    private static <T> String findId(Map<String, T> overlays, T overlay) {
        for (Map.Entry<String, T> entry : overlays.entrySet()) {
            if (entry.getValue().equals(overlay)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
