/*
 * Drives the search module through the entry points uni-app calls, while a local HTTP server
 * answers the SDK's route and distance requests with straight-line results. setUp starts that
 * server and points the SDK at it before creating the module, and tearDown stops it after each
 * test. The call helper looks up a method by name, invokes it with a Recorder as the callback and
 * waits for exactly one answer. routeDistance and total build on call to compare trips of
 * different lengths, waypoints, origin order and missing endpoints. The last test checks the
 * converter directly, without the server.
 */
package com.velrotor.amapuni.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.velrotor.amapuni.map.Recorder;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import webservice.AMapWebService;

/**
 * Calls the gaode-search module as uni-app does, against the web-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AMapSearchModuleTest {
    /**
     * Each name must resolve to a public method taking (JSONObject, UniJSCallback), since call
     * finds it by reflection.
     */
    private static final String[] ROUTES = {"calculateDriveRoute", "calculateBusRoute", "calculateRideRoute",
            "calculateWalkRoute", "calculateTruckRoute", "calculateDrivePlan"};
    /**
     * Points in fastjson's lenient syntax (unquoted keys), spliced into request strings; measured
     * along great circles, A→B is about 7 km, A→C about 28 km and B→C about 21 km.
     */
    private static final String A = "{latitude:39.90,longitude:116.40}";
    private static final String B = "{latitude:39.95,longitude:116.45}";
    private static final String C = "{latitude:40.10,longitude:116.60}";

    private AMapWebService mService;
    private AMapSearchModule mModule;

    @Before
    public void setUp() {
        // startFor also sets the JVM-wide http proxy properties, so the SDK's plain-HTTP requests
        // in this test reach the local server; it has to run before the module issues any search.
        mService = AMapWebService.startFor(RuntimeEnvironment.getApplication());
        mModule = new AMapSearchModule();
        // Assigned here as the runtime would, before any module method is called.
        mModule.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Stopping frees the port; the proxy properties stay set, and the next setUp overwrites
        // them with the new port.
        mService.stop();
    }

    /** Calls a (JSONObject, UniJSCallback) method and waits for its one answer. */
    private JSONObject call(String method, String params) throws Exception {
        // The size check below makes a missing or repeated answer fail, with the method name as
        // the message.
        Recorder answers = new Recorder();
        // One helper serves every route name; a name the module lacks throws
        // NoSuchMethodException, and the test fails.
        AMapSearchModule.class.getMethod(method, JSONObject.class, UniJSCallback.class)
                .invoke(mModule, JSON.parseObject(params), answers);
        answers.await(1);
        assertEquals(method, 1, answers.values.size());
        return (JSONObject) answers.values.get(0);
    }

    private double routeDistance(String method, String params) throws Exception {
        JSONObject answer = call(method, params);
        // The errorCode must be 1000 before the first path's distance is read, so a failed search
        // fails here, naming the method, rather than later on a missing field.
        assertEquals(method, 1000, answer.getIntValue("errorCode"));
        return answer.getJSONObject("result").getJSONArray("paths").getJSONObject(0).getDoubleValue("distance");
    }

    private static double firstDistance(Recorder answers) {
        return ((JSONObject) answers.values.get(0)).getJSONArray("distanceResults").getJSONObject(0).getDoubleValue("distance");
    }

    /**
     * Joins the location literals into a JSON array, so total() sends []; this method answers by
     * return value, so there is nothing to await.
     */
    private JSONObject total(String... locations) {
        return mModule.calculateRouteTotalDistance(JSON.parseArray("[" + String.join(",", locations) + "]"), 1);
    }

    @Test
    public void eachRouteGoesFurtherOnALongerTrip() throws Exception {
        // For every mode, the near trip (about 7 km) must be positive and shorter than the far one
        // (about 28 km).
        for (String method : ROUTES) {
            double near = routeDistance(method, "{from:" + A + ",to:" + B + "}");
            double far = routeDistance(method, "{from:" + A + ",to:" + C + "}");
            assertTrue(method + " " + near + " " + far, near > 0 && near < far);
        }
        // Passing through C turns A→B into A→C→B, about 28 + 21 = 49 km against 7 km direct.
        double direct = routeDistance("calculateDriveRoute", "{from:" + A + ",to:" + B + "}");
        double detour = routeDistance("calculateDriveRoute", "{from:" + A + ",to:" + B + ",passedByPoints:[" + C + "]}");
        assertTrue(direct < detour);
    }

    @Test
    public void distancesFollowTheirTrips() throws Exception {
        // Origins are listed B first, then A, so the results must keep request order: B→C (about
        // 21 km) comes before A→C (about 28 km).
        JSONObject answer = call("calculateRouteDistance", "{origins:[" + B + "," + A + "],destination:" + C + ",type:1}");
        assertEquals(1000, answer.getIntValue("errorCode"));
        JSONArray results = answer.getJSONArray("distanceResults");
        double fromB = results.getJSONObject(0).getDoubleValue("distance");
        assertTrue(fromB > 0 && fromB < results.getJSONObject(1).getDoubleValue("distance"));

        Recorder near = new Recorder();
        Recorder far = new Recorder();
        // Both requests are made before either answer is awaited, and far is awaited first, so the
        // check does not depend on which answer arrives first.
        mModule.calculateRouteDistance(JSON.parseObject("{origins:[" + A + "],destination:" + B + "}"), near);
        mModule.calculateRouteDistance(JSON.parseObject("{origins:[" + A + "],destination:" + C + "}"), far);
        far.await(1);
        near.await(1);
        assertEquals(1, near.values.size());
        assertEquals(1, far.values.size());
        assertTrue(firstDistance(near) < firstDistance(far));

        // Legs must add up: A→B plus B→C (about 7 + 21 km) must equal the total for A→B→C within
        // 0.01, for both distance and duration.
        JSONObject first = total(A, B);
        JSONObject second = total(B, C);
        JSONObject both = total(A, B, C);
        assertTrue(first.getFloatValue("totalDistance") > 0 && second.getFloatValue("totalDuration") > 0);
        for (String key : new String[]{"totalDistance", "totalDuration"}) {
            assertEquals(key, first.getFloatValue(key) + second.getFloatValue(key), both.getFloatValue(key), 0.01);
        }
    }

    @Test
    public void aRouteWithoutFromOrToAnswersMinusOne() throws Exception {
        for (String method : ROUTES) {
            // A request lacking either end must still answer through the callback, with errorCode
            // -1, instead of throwing or staying silent.
            assertEquals(method, -1, call(method, "{from:" + A + "}").getIntValue("errorCode"));
            assertEquals(method, -1, call(method, "{to:" + B + "}").getIntValue("errorCode"));
        }
    }

    @Test
    public void fewerThanTwoLocationsGiveZeroTotals() {
        // Neither an empty list nor a single point has a leg, so both totals must be exactly 0.
        for (JSONObject totals : new JSONObject[]{total(), total(A)}) {
            assertEquals(0, totals.getFloatValue("totalDistance"), 0);
            assertEquals(0, totals.getFloatValue("totalDuration"), 0);
        }
    }

    @Test
    public void convertDriveRouteResultGivesPathsAndTaxiCost() {
        // Uses a hand-built result, no server: the distance and taxi cost must come through as
        // numbers, and a null result must give an empty object.
        DrivePath path = new DrivePath();
        path.setDistance(1234);
        DriveRouteResult result = new DriveRouteResult();
        result.setPaths(Collections.singletonList(path));
        result.setTaxiCost(21);
        JSONObject json = AMapSearchConverter.convertDriveRouteResult(result);
        assertEquals(1234, json.getJSONArray("paths").getJSONObject(0).getDoubleValue("distance"), 0);
        assertEquals(21, json.getFloatValue("taxiCost"), 0);
        assertTrue(AMapSearchConverter.convertDriveRouteResult(null).isEmpty());
    }
}
