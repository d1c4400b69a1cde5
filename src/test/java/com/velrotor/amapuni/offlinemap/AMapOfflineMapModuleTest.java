/*
 * Drives the offline map module as the uni-app runtime would, checking that each request answers
 * both through the callback given to initOfflineMap and as an onOfflineMapEvent global event with
 * the same payload. setUp points the HTTP and HTTPS proxies at a closed local port, and tearDown
 * destroys the module and restores the system properties saved at construction. check polls the
 * main looper until a payload of the given type for CITY arrives, then asserts its data keys are
 * exactly name plus the listed keys.
 */
package com.velrotor.amapuni.offlinemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velrotor.amapuni.map.Recorder;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls the module as uni-app does; the SDK answers from its own city list.
 */
@RunWith(RobolectricTestRunner.class)
public class AMapOfflineMapModuleTest {
    /**
     * The city name each request uses and each answer is matched against.
     */
    private static final String CITY = "北京市";

    /**
     * Cloned when the test object is built, before setUp changes the proxy settings, so tearDown
     * can restore them.
     */
    private final Properties saved = (Properties) System.getProperties().clone();
    private final Recorder recorder = new Recorder();
    /**
     * callbacks is the recorder's own list, so clearing it discards what the recorder has
     * collected.
     */
    private final List<Object> callbacks = recorder.values;
    /**
     * A copy-on-write list lets the listener add events while check iterates over them without
     * ConcurrentModificationException.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final AMapOfflineMapModule module = new AMapOfflineMapModule();

    @Before
    public void setUp() throws Exception {
        // The SDK's requests go to a closed local port, so no test reaches the network.
        int port;
        // Port 0 lets the system choose a free port, and the socket closes at once, so connections
        // to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
        // The module's SDK instance is set directly so its global events reach the listener below.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        module.mUniSDKInstance.setEventListener((type, data) -> {
            if (type.equals("onOfflineMapEvent")) {
                events.add(data);
            }
        });
        // The SDK instance must be set first; the recorder becomes the callback for every later
        // answer.
        module.initOfflineMap(recorder);
    }

    @After
    public void tearDown() {
        module.destroyOfflineMap();
        System.setProperties(saved);
    }

    @Test
    public void requestsAnswerThroughCallbackAndGlobalEvent() throws Exception {
        // Each request is checked before the next is sent: update check, then download, then
        // remove.
        module.updateOfflineCityByName(CITY);
        check("onCheckUpdate", "hasNew");
        module.downloadByCityName(CITY);
        check("onDownload", "status", "completeCode");
        module.remove(CITY);
        check("onRemove", "success", "describe");
    }

    @Test
    public void destroyReleasesTheCallback() throws Exception {
        module.updateOfflineCityByName(CITY);
        module.destroyOfflineMap();
        // Clears anything the earlier update request answered before destroy.
        callbacks.clear();
        events.clear();
        // Answered at once while the manager runs.
        module.remove("Atlantis");
        // Sixty rounds of idle with a 50 ms sleep each give about 3 s for any late answer to
        // appear.
        for (int i = 0; i < 60; i++) {
            idle();
        }
        assertTrue(callbacks.isEmpty() && events.isEmpty());
    }

    private void check(String type, String... keys) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            for (Object item : callbacks) {
                Map<?, ?> payload = (Map<?, ?>) item;
                // Only payloads of the requested type whose data is a map are considered.
                Map<?, ?> data = type.equals(payload.get("type")) ? (Map<?, ?>) payload.get("data") : null;
                if (data != null && CITY.equals(data.get("name"))) {
                    // The same payload must also have arrived as a global event.
                    assertTrue(events.contains(payload));
                    Set<String> expected = new HashSet<>(Arrays.asList(keys));
                    expected.add("name");
                    assertEquals(expected, data.keySet());
                    return;
                }
            }
        }
        // Reached after 200 rounds, about 10 s, without a matching answer.
        throw new AssertionError("no " + type + " for " + CITY);
    }

    private static void idle() throws InterruptedException {
        // Runs tasks already posted to the main looper; the sleep gives the SDK's background
        // threads time to post more.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
