/*
 * Exercises the map component under Robolectric through a host that builds the plugins, checking
 * that settings, overlays, camera moves, screenshots, images and map events reach the AMap SDK and
 * that answers come back through JS callbacks. Each test gets a fresh host and component from
 * setUp, with the events recorder registered as the component's map callback, and tearDown
 * destroys the component. Answers that arrive later are collected with Recorder.await, which runs
 * the main looper until the expected count is reached. Overlays are looked up through the overlay
 * manager singleton, or, for markers, through the component's private marker map read by
 * reflection.
 */
package com.velrotor.amapuni.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Poi;
import com.amap.api.maps.model.Polyline;
import com.velrotor.amapuni.map.overlay.AMapOverlayManager;

import example.UniAppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GaodeMapComponentTest {

    /**
     * A fresh folder per test holds screenshot outputs and the PNG inputs written by png.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UniAppHost host;
    private GaodeMapComponent map;
    private AMap aMap;
    /**
     * events gathers every map event the component sends to its map callback; answers gathers the
     * results passed to per-call callbacks.
     */
    private final Recorder events = new Recorder();
    private final Recorder answers = new Recorder();

    @Before
    public void setUp() throws Exception {
        host = new UniAppHost();
        map = (GaodeMapComponent) host.plugins.get("gaode-map");
        // The host view's first child is the TextureMapView, and its AMap is read directly to
        // confirm that settings took effect.
        aMap = ((TextureMapView) map.getHostView().getChildAt(0)).getMap();
        // Registering the callback here puts every test's map events, such as clicks, drags and
        // move steps, into one ordered list.
        map.zm_setMapCallback(events);
    }

    @After
    public void tearDown() {
        map.destroy();
    }

    static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    static JSONObject point(double latitude, double longitude) {
        // Builds the same {latitude, longitude} JSON the component puts in events, so assertEquals
        // can compare whole payloads.
        return new JSONObject().fluentPut("latitude", latitude).fluentPut("longitude", longitude);
    }

    /** The component's marker for an id; the SDK finds markers under a tap only by drawing. */
    @SuppressWarnings("unchecked")
    private Marker marker(String id) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the component's field is renamed, so
        // this name must match its declaration.
        Field markers = GaodeMapComponent.class.getDeclaredField("mMarkerMap");
        markers.setAccessible(true);
        return ((Map<String, Marker>) markers.get(map)).get(id);
    }

    /**
     * Builds the {type, data} payload the component sends to the map callback; data is null for
     * camera events such as onCancel and onFinish.
     */
    private static Object event(String type, Object data) {
        JSONObject event = new JSONObject();
        event.put("type", type);
        event.put("data", data);
        return event;
    }

    @Test
    public void viewIsCreatedAndDestroyClearsIt() throws Exception {
        // The host records each emitted event in its output; onViewCreated with null data shows
        // the view was created during setUp.
        assertTrue(host.output.contains("event onViewCreated: null"));
        map.zm_addMarker(json("{markerId:'gone',position:{latitude:39.9,longitude:116.4}}"), null);
        map.destroy();
        // After destroy, the overlay manager gives no move marker for an id the component had
        // added.
        assertNull(AMapOverlayManager.getInstance().getMoveMarker("gone"));
        map.zm_isCompassEnabled(answers);
        // await(0) returns at once, so this checks that nothing is answered synchronously after
        // destroy.
        assertTrue(answers.await(0).isEmpty());
    }

    @Test
    public void mapSettingsReachTheMap() {
        // These setters act synchronously, so the map is checked straight afterwards without
        // awaiting.
        map.zm_setMapType(AMap.MAP_TYPE_SATELLITE);
        map.zm_setTouchPoiEnable(false);
        map.zm_setMyLocationStyle(json("{myLocationType:2,interval:5000,strokeColor:'#FF0000'}"));
        assertEquals(AMap.MAP_TYPE_SATELLITE, aMap.getMapType());
        assertFalse(aMap.isTouchPoiEnable());
        assertEquals(2, aMap.getMyLocationStyle().getMyLocationType());
        assertEquals(5000, aMap.getMyLocationStyle().getInterval());
        // The '#FF0000' string is parsed to opaque red, which equals Color.RED.
        assertEquals(Color.RED, aMap.getMyLocationStyle().getStrokeColor());
    }

    @Test
    public void uiSettingsAnswerThroughTheCallback() throws Exception {
        // Turning all gestures off and then zoom alone back on leaves scroll and tilt off, giving
        // true, false, false for the first three answers.
        map.zm_setAllGesturesEnabled(false);
        map.zm_setZoomGesturesEnabled(true);
        map.zm_setZoomPosition(AMapOptions.ZOOM_POSITION_RIGHT_CENTER);
        map.zm_setScaleControlsEnabled(true);
        map.zm_setIndoorSwitchEnabled(false);
        // Each getter answers synchronously and in call order, so answers.values is read without
        // await.
        map.zm_isZoomGesturesEnabled(answers);
        map.zm_isScrollGesturesEnabled(answers);
        map.zm_isTiltGesturesEnabled(answers);
        map.zm_getZoomPosition(answers);
        map.zm_isScaleControlsEnabled(answers);
        map.zm_isIndoorSwitchEnabled(answers);
        assertEquals(Arrays.asList(true, false, false, AMapOptions.ZOOM_POSITION_RIGHT_CENTER, true, false),
                answers.values);
    }

    @Test
    public void cameraAnimationsFinishOrCancel() throws Exception {
        Recorder first = new Recorder();
        // The 5000 ms animation is interrupted by the next call, so its callback already holds
        // onCancel when read without waiting, while the 100 ms animation's onFinish must be
        // awaited.
        map.zm_animateCamera(json("{target:{latitude:30,longitude:120},zoom:12}"), 5000, first);
        map.zm_animateCamera(json("{target:{latitude:31,longitude:121},zoom:14}"), 100, answers);
        assertEquals(Arrays.asList(event("onCancel", null)), first.values);
        assertEquals(Arrays.asList(event("onFinish", null)), answers.await(1));
    }

    @Test
    public void screenshotsAnswerBase64AndFiles() throws Exception {
        String snapshot = new File(folder.getRoot(), "snapshot.jpeg").getPath();
        // The test never creates the shot subdirectory, so status 1 and a decodable file show the
        // component writes into a directory that did not exist.
        String shot = new File(folder.getRoot(), "shot/map.jpeg").getPath();
        map.zm_getMapScreenShot(answers);
        map.zm_takeSnapshot(json("{width:100,height:50,quality:80,path:'" + snapshot + "'}"), answers);
        map.zm_getMapScreenShotWithFile(shot, answers);
        // The three answers are expected in call order: the Base64 screenshot, then the snapshot
        // path, then the file path.
        List<Object> values = answers.await(3);
        JSONObject screenShot = (JSONObject) values.get(0);
        assertTrue(screenShot.getString("bitmap").startsWith("data:image/jpeg;base64,"));
        assertEquals(1, screenShot.getIntValue("status"));
        assertEquals(json("{status:1,path:'" + snapshot + "'}"), values.get(1));
        assertEquals(json("{status:1,path:'" + shot + "'}"), values.get(2));
        Bitmap saved = BitmapFactory.decodeFile(snapshot);
        assertEquals(100, saved.getWidth());
        assertEquals(50, saved.getHeight());
        // The file screenshot keeps the host view's full width, unlike the snapshot, which is
        // scaled to 100 by 50.
        assertEquals(map.getHostView().getWidth(), BitmapFactory.decodeFile(shot).getWidth());
    }

    @Test
    public void markersAreAddedByIdAndClicked() throws Exception {
        map.zm_addMarker(json("{markerId:'a',position:{latitude:39.9,longitude:116.4}}"), answers);
        // Without a markerId the component answers a generated id of 32 lowercase hex digits.
        map.zm_addMarker(json("{position:{latitude:39.8,longitude:116.3}}"), answers);
        String randomId = (String) answers.values.get(1);
        assertEquals("a", answers.values.get(0));
        assertTrue(randomId.matches("[0-9a-f]{32}"));
        Marker a = marker("a");
        // onMarkerClick returns true for a marker the component knows and records an onMarkerClick
        // event with its id.
        assertTrue(map.onMarkerClick(a));
        map.onMarkerDragStart(marker(randomId));
        map.onMarkerDragEnd(a);
        assertEquals(Arrays.asList(event("onMarkerClick", "a"), event("onMarkerDragStart", randomId),
                event("onMarkerDragEnd", "a")), events.values);
        map.zm_removeMarker("a");
        // Once removed, the marker is unknown, so the click is not handled and no event is added.
        assertFalse(map.onMarkerClick(a));
        map.zm_removeAllMarkers();
        // An empty screen-marker list shows removeAll also removed the random-id marker from the
        // map itself.
        assertTrue(aMap.getMapScreenMarkers().isEmpty());
    }

    @Test
    public void linesCirclesAndPolygonsAreAddedAndRemovedById() throws Exception {
        AMapOverlayManager overlays = AMapOverlayManager.getInstance();
        map.zm_addPolyline(json("{polylineId:'line',width:3,color:'#00FF00',points:[{latitude:39.9,longitude:116.4},{latitude:39.95,longitude:116.45}]}"), answers);
        map.zm_addCircle(json("{center:{latitude:39.9,longitude:116.4},radius:500}"), answers);
        map.addPolygon(json("{polygonId:'area',points:[{latitude:39.9,longitude:116.4},{latitude:39.95,longitude:116.4},{latitude:39.95,longitude:116.5}]}"), answers);
        // The circle had no id, so its generated id is taken from the second answer.
        String circleId = (String) answers.values.get(1);
        Polyline line = overlays.getPolyline("line");
        assertEquals(Color.GREEN, line.getColor());
        // A delta of 0 requires the radius to be exactly the 500 given.
        assertEquals(500, overlays.getCircle(circleId).getRadius(), 0);
        assertEquals(3, overlays.getPolygon("area").getPoints().size());
        map.onPolylineClick(line);
        assertEquals(Arrays.asList(event("onPolylineClick", "line")), events.values);
        map.zm_removePolyline("line");
        map.removePolygon("area");
        map.zm_removeAllCircles();
        assertNull(overlays.getPolyline("line"));
        assertNull(overlays.getPolygon("area"));
        assertNull(overlays.getCircle(circleId));
    }

    @Test
    public void mapEventsReachTheMapCallback() {
        LatLng where = new LatLng(39.9, 116.4);
        map.onMapClick(where);
        map.onMapLongClick(where);
        // Poi takes name, position and id; the event data carries them as name and poiId.
        map.onPOIClick(new Poi("Gate", where, "B000A"));
        assertEquals(event("onMapClick", point(39.9, 116.4)), events.values.get(0));
        assertEquals(event("onMapLongClick", point(39.9, 116.4)), events.values.get(1));
        JSONObject poi = ((JSONObject) events.values.get(2)).getJSONObject("data");
        assertEquals("Gate", poi.getString("name"));
        assertEquals("B000A", poi.getString("poiId"));
    }

    /**
     * Adds marker car and an empty polyline track, turns car into a move marker and ties track to
     * it, then gives three points, a start progress and starts; the marker must be registered
     * first, since the manager has no move marker for unknown ids.
     */
    private void startMove(int progress) throws Exception {
        map.zm_addMarker(json("{markerId:'car',position:{latitude:39.9,longitude:116.4}}"), null);
        map.zm_addPolyline(json("{polylineId:'track',points:[]}"), null);
        map.zm_addMoveMarker("car");
        map.zm_addMovePolyline("car", "track");
        map.zm_setMoveMarkerPoints("car", JSONArray.parseArray(
                "[{latitude:39.9,longitude:116.4},{latitude:39.91,longitude:116.41},{latitude:39.92,longitude:116.4}]"), 1);
        map.zm_setMoveMarkerProgress("car", progress);
        map.zm_startMoveMarker("car");
    }

    @Test
    public void smoothMoveEndsOnTheLastPointWithItsSteps() throws Exception {
        // From progress 0 one step event arrives for each point after the first, with indexes 1
        // and 2.
        startMove(0);
        // fluentPut changes step in place, so each assertion compares against the index set just
        // before it.
        JSONObject step = json("{markerId:'car'}");
        assertEquals(2, events.await(2).size());
        assertEquals(event("onMoveMarkerStep", step.fluentPut("index", 1)), events.values.get(0));
        assertEquals(event("onMoveMarkerStep", step.fluentPut("index", 2)), events.values.get(1));
        List<LatLng> track = AMapOverlayManager.getInstance().getPolyline("track").getPoints();
        // The track polyline grows as the marker moves and ends on the last point, where the
        // marker stops too.
        assertEquals(new LatLng(39.92, 116.4), track.get(track.size() - 1));
        assertEquals(new LatLng(39.92, 116.4), marker("car").getPosition());
    }

    @Test
    public void smoothMoveStartsAtItsProgressAndStopsWhenRemoved() throws Exception {
        // Progress 75 starts the move part way along, so only the step to index 2 is reported.
        startMove(75);
        assertEquals(1, events.await(1).size());
        assertEquals(2, ((JSONObject) events.values.get(0)).getJSONObject("data").getIntValue("index"));
        // Clearing isolates the second run, which re-adds car and track under the same ids.
        events.values.clear();
        startMove(0);
        map.zm_removeMoveMarker("car");
        // Removing the move marker right after start means no step arrives within await's limit of
        // about 10 s.
        assertTrue(events.await(1).isEmpty());
    }

    @Test
    public void followLinesJoinTheFollowPointToEachMarker() throws Exception {
        map.zm_addMarker(json("{markerId:'one',position:{latitude:39.9,longitude:116.4}}"), null);
        map.zm_addMarker(json("{markerId:'two',position:{latitude:39.8,longitude:116.3}}"), null);
        map.zm_addPolyline(json("{polylineId:'tie',points:[]}"), null);
        map.zm_addFollowPolyline("two", "tie");
        // Only marker two has a follow polyline, so tie runs from the follow point (40, 116) to
        // two's position, and marker one adds no line.
        map.zm_setFollowPoints(Arrays.asList("one", "two"), point(40, 116));
        assertEquals(Arrays.asList(new LatLng(40, 116), new LatLng(39.8, 116.3)),
                AMapOverlayManager.getInstance().getPolyline("tie").getPoints());
    }

    @Test
    public void groundOverlaysGoToTheHostComponent() throws Exception {
        // An 8 by 8 red PNG in the temp folder serves as the overlay's source.
        String image = png(8, 8);
        map.zm_addGroundOverlay(json("{id:'g',src:'" + image + "',opacity:0.5,bounds:{southwest:{latitude:39.9,longitude:116.3},northeast:{latitude:40,longitude:116.4}}}"), answers);
        map.zm_removeGroundOverlay(json("{id:'g'}"), answers);
        // The second remove finds no overlay under g, so it answers fail; all three answers arrive
        // synchronously.
        map.zm_removeGroundOverlay(json("{id:'g'}"), answers);
        assertEquals(Arrays.asList(json("{errMsg:'addGroundOverlay:ok'}"), json("{errMsg:'removeGroundOverlay:ok'}"),
                json("{errMsg:'removeGroundOverlay:fail'}")), answers.values);
    }

    /**
     * Writes a width by height PNG filled with red and returns its path.
     */
    private String png(int width, int height) throws Exception {
        File file = folder.newFile();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Asserts the data-URL prefix, strips it and decodes the remaining Base64 into a Bitmap.
     */
    private static Bitmap decode(Object dataUrl, String prefix) {
        String text = (String) dataUrl;
        assertTrue(text.startsWith(prefix));
        byte[] bytes = Base64.decode(text.substring(prefix.length()), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void imagesAnswerBase64() throws Exception {
        String image = png(40, 20);
        // One recorder per call lets each result be awaited on its own, whatever order they arrive
        // in.
        Recorder[] answers = {new Recorder(), new Recorder(), new Recorder(), new Recorder()};
        map.zm_loadImage(json("{width:10,height:10,path:'" + image + "'}"), answers[0]);
        map.loadCircleImage(image, answers[1]);
        map.loadRoundImage(image, 6, answers[2]);
        map.loadImage(new File(folder.getRoot(), "missing.png").getPath(), answers[3]);
        // The 40 by 20 image requested at 10 by 10 comes back as a JPEG of height 10.
        assertEquals(10, decode(answers[0].await(1).get(0), "data:image/jpeg;base64,").getHeight());
        Bitmap circle = decode(answers[1].await(1).get(0), "data:image/png;base64,");
        // The circle is cut to the shorter side, 20, with a transparent corner and red at the
        // centre pixel (10, 10).
        assertEquals(20, circle.getWidth());
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(Color.RED, circle.getPixel(10, 10));
        Bitmap round = decode(answers[2].await(1).get(0), "data:image/png;base64,");
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        // With corner radius 6 the corner pixel is transparent, while (20, 0) on the top edge
        // stays red.
        assertEquals(Color.RED, round.getPixel(20, 0));
        // A file that does not exist answers null.
        assertNull(answers[3].await(1).get(0));
    }
}
