/*
 * Tests the module that binds to a page's map by page id and then forwards settings, queries,
 * camera moves and snapshots to it. getVueMap binds only for the host's own page id, and before
 * binding getAMap is null. After removeMap the getters answer zero, false or null, and setters
 * leave the map unchanged. Answers that arrive later are awaited with Recorder.
 */
package com.velrotor.amapuni.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;

import example.UniAppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GaodeMapModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UniAppHost host;
    private GaodeMapModule module;
    private final Recorder answers = new Recorder();

    @Before
    public void setUp() throws Exception {
        host = new UniAppHost();
        module = (GaodeMapModule) host.plugins.get("gaode-map-module");
    }

    @Test
    public void bindsOnlyThePagesOwnMap() {
        // An unknown page id returns false and leaves nothing bound.
        assertFalse(module.getVueMap("no-such-page"));
        assertNull(module.getAMap());
        assertTrue(module.getVueMap(UniAppHost.PAGE_ID));
        // The bound map is the same AMap the host page shows.
        assertEquals(host.pageMap.getMap(), module.getAMap());
    }

    @Test
    public void drivesTheBoundMapUntilRemoved() {
        module.getVueMap(UniAppHost.PAGE_ID);
        module.setMapType(AMap.MAP_TYPE_NIGHT);
        module.setTouchPoiEnable(false);
        // All gestures off and then rotate on leaves scroll off while rotate is on.
        module.setAllGesturesEnabled(false);
        module.setRotateGesturesEnabled(true);
        module.setCompassEnabled(true);
        module.setZoomControlsEnabled(false);
        assertEquals(AMap.MAP_TYPE_NIGHT, host.pageMap.getMap().getMapType());
        assertEquals(AMap.MAP_TYPE_NIGHT, module.getMapType());
        assertFalse(module.isTouchPoiEnable());
        assertFalse(module.isScrollGesturesEnabled());
        assertTrue(module.isRotateGesturesEnabled());
        assertTrue(module.isCompassEnabled());
        assertFalse(module.isZoomControlsEnabled());
        // A bound map reports a max zoom above its min, whereas after removal max zoom reads 0.
        assertTrue(module.getMaxZoomLevel() > module.getMinZoomLevel());
        assertTrue(module.getCameraPosition().containsKey("target"));

        module.removeMap();
        assertEquals(0, module.getMapType());
        assertFalse(module.isCompassEnabled());
        assertFalse(module.isRotateGesturesEnabled());
        assertEquals(0, module.getMaxZoomLevel(), 0);
        assertNull(module.getCameraPosition());
        // With no map bound, setMapType has no effect and the page's map stays on night mode.
        module.setMapType(AMap.MAP_TYPE_NORMAL);
        assertEquals(AMap.MAP_TYPE_NIGHT, host.pageMap.getMap().getMapType());
    }

    @Test
    public void cameraAndSnapshotsAnswerThroughTheCallback() throws Exception {
        module.getVueMap(UniAppHost.PAGE_ID);
        String path = new File(folder.getRoot(), "page.jpeg").getPath();
        Recorder camera = new Recorder();
        // The 200 ms animation finishes, so its callback receives an onFinish event.
        module.animateCamera(JSON.parseObject("{target:{latitude:31.2,longitude:121.5},zoom:13}"), 200, camera);
        // The snapshot is saved at path scaled to 40 by 30, so the decoded file is 30 high.
        module.takeSnapshot(JSON.parseObject("{width:40,height:30,path:'" + path + "'}"), answers);
        assertEquals("onFinish", ((JSONObject) camera.await(1).get(0)).getString("type"));
        assertEquals(JSON.parseObject("{status:1,path:'" + path + "'}"), answers.await(1).get(0));
        assertEquals(30, BitmapFactory.decodeFile(path).getHeight());

        Recorder shots = new Recorder();
        // One callback answers twice: first a Base64 JPEG data URL, then a payload with status 1.
        module.getMapScreenShot(shots);
        List<Object> values = shots.await(2);
        assertTrue(((JSONObject) values.get(0)).getString("bitmap").startsWith("data:image/jpeg;base64,"));
        assertEquals(1, ((JSONObject) values.get(1)).getIntValue("status"));
        Recorder cache = new Recorder();
        // When bound, removecache answers exactly once.
        module.removecache(cache);
        assertEquals(1, cache.await(1).size());
    }

    @Test
    public void unboundCallsAnswerNothing() throws Exception {
        // Nothing is bound here, so none of the three calls answers and await(1) returns the empty
        // list after its full wait of about 10 s.
        module.takeSnapshot(null, answers);
        module.removecache(answers);
        module.animateCamera(JSON.parseObject("{zoom:3}"), 10, answers);
        assertTrue(answers.await(1).isEmpty());
    }
}
