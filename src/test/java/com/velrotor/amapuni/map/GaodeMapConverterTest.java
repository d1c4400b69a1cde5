/*
 * Checks the static converters between JSON objects and AMap SDK types: null input gives null,
 * values survive conversion both ways, widths scale by a display density, absent keys keep SDK
 * defaults, and marker icons load from files or app assets. The converter's static sDisplayMetrics
 * is shared state that one test sets, so tearDown clears it after every test.
 */
package com.velrotor.amapuni.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GaodeMapConverterTest {

    @After
    public void tearDown() {
        // Without this reset the density of 2 set in widthsAreDpTimesTheDensity would double the
        // widths seen by tests run after it.
        GaodeMapConverter.sDisplayMetrics = null;
    }

    @Test
    public void absentObjectsGiveNull() {
        assertNull(GaodeMapConverter.convertToLatLng(null));
        assertNull(GaodeMapConverter.convertLatLng(null));
        assertNull(GaodeMapConverter.convertCameraPosition(null));
        assertNull(GaodeMapConverter.convertToLatLngBounds(null));
        assertNull(GaodeMapConverter.convertToCameraUpdate(null));
    }

    @Test
    public void pointsBoundsAndCamerasKeepTheirValues() {
        assertEquals(new LatLng(39.9, 116.4),
                GaodeMapConverter.convertToLatLng(JSON.parseObject("{latitude:39.9,longitude:116.4}")));
        assertEquals(new LatLng(40, 117), GaodeMapConverter.convertToLatLngBounds(JSON.parseObject(
                "{southwest:{latitude:39,longitude:116},northeast:{latitude:40,longitude:117}}")).northeast);
        JSONObject camera = GaodeMapConverter.convertCameraPosition(new CameraPosition(new LatLng(1, 2), 10, 30, 90));
        // The camera JSON is reparsed from its text so its numbers compare as parsed values such
        // as 1.0 and 10.0.
        assertEquals(JSON.parseObject("{target:{latitude:1.0,longitude:2.0},zoom:10.0,tilt:30.0,bearing:90.0}"),
                JSON.parseObject(camera.toJSONString()));
    }

    @Test
    public void widthsAreDpTimesTheDensity() {
        // The null entry in points is skipped, leaving one point.
        JSONObject line = JSON.parseObject("{width:4,color:'#0000FF',points:[{latitude:1,longitude:2},null]}");
        PolylineOptions plain = GaodeMapConverter.convertToPolylineOptions(line);
        // With sDisplayMetrics null, the width is used as given: 4 stays 4.
        assertEquals(4f, plain.getWidth(), 0f);
        assertEquals(Color.BLUE, plain.getColor());
        assertEquals(1, plain.getPoints().size());
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 2;
        GaodeMapConverter.sDisplayMetrics = metrics;
        // With density 2 each width doubles: line width 4 gives 8, circle stroke 3 gives 6,
        // location stroke 1 gives 2.
        assertEquals(8f, GaodeMapConverter.convertToPolylineOptions(line).getWidth(), 0f);
        assertEquals(6f, GaodeMapConverter.convertToCircleOptions(JSON.parseObject("{strokeWidth:3}")).getStrokeWidth(), 0f);
        assertEquals(2f, GaodeMapConverter.convertToMyLocationStyle(JSON.parseObject("{strokeWidth:1}")).getStrokeWidth(), 0f);
    }

    @Test
    public void absentKeysKeepTheSdkDefaults() {
        MarkerOptions defaults = new MarkerOptions();
        MarkerOptions marker = GaodeMapConverter.convertToMarkerOptions(RuntimeEnvironment.getApplication(),
                JSON.parseObject("{position:{latitude:1,longitude:2},anchorV:0.2,alpha:0.5,flat:true}"));
        // anchorU is absent, so it equals a fresh MarkerOptions value, while the given anchorV of
        // 0.2 is applied.
        assertEquals(defaults.getAnchorU(), marker.getAnchorU(), 0f);
        assertEquals(0.2f, marker.getAnchorV(), 0f);
        assertEquals(0.5f, marker.getAlpha(), 0f);
        assertTrue(marker.isFlat());
        // visible and draggable are absent, so they keep the SDK defaults of true and false.
        assertTrue(marker.isVisible());
        assertFalse(marker.isDraggable());
        MyLocationStyle style = GaodeMapConverter.convertToMyLocationStyle(JSON.parseObject("{showMyLocation:false}"));
        // myLocationType is absent and keeps its default, while showMyLocation false is applied.
        assertEquals(new MyLocationStyle().getMyLocationType(), style.getMyLocationType());
        assertFalse(style.isMyLocationShowing());
    }

    @Test
    public void markerIconsComeFromFilesOrAppAssets() throws Exception {
        File file = File.createTempFile("icon", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(icon(file.getPath()));
        // A bare name that is not a file is looked up among the app's assets.
        assertNotNull(icon("location_unselected.png"));
        // A path that is neither a file nor an asset gives a null icon rather than an exception.
        assertNull(icon("no/such/icon.png"));
    }

    /**
     * Converts options holding only an icon key and returns the resulting descriptor, or null.
     */
    private static Object icon(String path) {
        return GaodeMapConverter.convertToMarkerOptions(RuntimeEnvironment.getApplication(),
                new JSONObject().fluentPut("icon", path)).getIcon();
    }
}
