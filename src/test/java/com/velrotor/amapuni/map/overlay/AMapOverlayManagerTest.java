/*
 * Tests the overlay manager singleton's id registry: markers and polylines are found by id and by
 * object, and a move marker is created lazily for a registered marker id, reused on later lookups
 * and recreated after removal. Because the singleton outlives each test, every test removes what
 * it registered.
 */
package com.velrotor.amapuni.map.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.velrotor.amapuni.map.overlay.marker.AMapMoveMarker;

import example.UniAppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AMapOverlayManagerTest {

    private final AMapOverlayManager overlays = AMapOverlayManager.getInstance();

    @Test
    public void idsAreFoundBothWays() throws Exception {
        // A new host supplies a real AMap on which markers and polylines can be created.
        AMap map = new UniAppHost().pageMap.getMap();
        Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(1, 2)));
        overlays.addMarker("both-ways", marker);
        overlays.addPolyline("line", map.addPolyline(new PolylineOptions()));
        assertEquals("both-ways", overlays.getMarkerId(marker));
        assertEquals("line", overlays.getPolylineId(overlays.getPolyline("line")));
        // A marker that was never registered has no id.
        assertNull(overlays.getMarkerId(map.addMarker(new MarkerOptions())));
        overlays.removeMarker("both-ways");
        overlays.removePolyline("line");
        // Removing by id also clears the lookup from the marker object back to its id.
        assertNull(overlays.getMarkerId(marker));
    }

    @Test
    public void moveMarkersAreMadeOnceForRegisteredMarkers() throws Exception {
        AMap map = new UniAppHost().pageMap.getMap();
        overlays.addMarker("moving", map.addMarker(new MarkerOptions()));
        // An id with no registered marker gets no move marker.
        assertNull(overlays.getMoveMarker("unknown"));
        AMapMoveMarker first = overlays.getMoveMarker("moving");
        // A second lookup returns the cached instance.
        assertSame(first, overlays.getMoveMarker("moving"));
        overlays.removeMoveMarker("moving");
        AMapMoveMarker second = overlays.getMoveMarker("moving");
        // removeMoveMarker drops the cached instance, so the next lookup builds a new one.
        assertNotSame(first, second);
        overlays.removeAllMoveMarkers();
        assertNotSame(second, overlays.getMoveMarker("moving"));
        // Removing both registrations leaves the singleton empty for later tests.
        overlays.removeMarker("moving");
        overlays.removeAllMoveMarkers();
    }
}
