package example;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ValueFilter;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.weex_amap.component.WXAMapViewComponent;
import io.dcloud.js.map.amap.adapter.DHMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import webservice.AMapWebService;

/**
 * The host's part, as uni-app plays it: reads the plug-in's registration file, creates each
 * registered class in an Activity, and runs the JS-style calls of the JSON file named by
 * -Dcalls=FILE, printing each return value, callback payload and fired event.
 * Run: mvn -q test -Dtest=UniAppHost -Dcalls=example/map-calls.json
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    /** The page id of the page's own <map>, as getVueMap takes it. */
    public static final String PAGE_ID = "page-1";

    public final Activity activity;
    public final UniSDKInstance instance;
    public final DHMapView pageMap;
    /** Each registered class by its registered name. */
    public final Map<String, Object> plugins = new LinkedHashMap<>();
    /** Every callback payload and fired event, as printed. */
    public final List<String> output = new ArrayList<>();
    private final AMapWebService webService;

    public UniAppHost() throws Exception {
        // setup() takes the Activity through create, start and resume, so plug-ins get a context
        // that is already running.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new UniSDKInstance(activity);
        // Fired events go into output like callback lines, so loop() counts them as activity and
        // keeps waiting while they arrive.
        instance.setEventListener((type, data) -> print("event " + type + ": " + JSON.toJSONString(data)));
        webService = AMapWebService.startFor(activity);
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        pageMap = new DHMapView(activity, PAGE_ID);
        // This is the map view's first lifecycle step; null means there is no saved state to
        // restore.
        pageMap.onCreate(null);
        page.addView(pageMap, new FrameLayout.LayoutParams(400, 300));
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only the first entry of nativePlugins is read; its "plugins" array lists every class
            // to create. A missing key fails with an exception.
            for (Object plugin : JSON.parseObject(text).getJSONArray("nativePlugins")
                    .getJSONObject(0).getJSONArray("plugins")) {
                JSONObject entry = (JSONObject) plugin;
                Class<?> type = Class.forName(entry.getString("class"));
                // Any type other than "component" is built as a module. Such a class must be a
                // UniModule with a public no-argument constructor.
                if ("component".equals(entry.getString("type"))) {
                    WXAMapViewComponent component = (WXAMapViewComponent) type
                            .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                            .newInstance(instance, new AbsVContainer(), new AbsComponentData());
                    component.createViewImpl();
                    page.addView(component.getHostView(), new FrameLayout.LayoutParams(400, 300));
                    plugins.put(entry.getString("name"), component);
                } else {
                    UniModule module = (UniModule) type.getConstructor().newInstance();
                    // A module is constructed without an instance, so the instance is set on the
                    // field before any call reaches it.
                    module.mUniSDKInstance = instance;
                    plugins.put(entry.getString("name"), module);
                }
            }
        }
        // The page is measured and laid out once, after every host view has been added. Views that
        // are never measured keep a size of zero.
        page.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 400, 600);
    }

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        // The calls file is a JSON array of {name, method, args}. Without -Dcalls the path is null
        // and Paths.get throws.
        for (Object call : JSON.parseArray(new String(Files.readAllBytes(Paths.get(calls)), StandardCharsets.UTF_8))) {
            JSONObject json = (JSONObject) call;
            // An absent "args" key counts as no arguments.
            JSONArray args = json.containsKey("args") ? json.getJSONArray("args") : new JSONArray();
            call(json.getString("name"), json.getString("method"), args);
        }
        webService.stop();
    }

    /**
     * Calls a @UniJSMethod with the JSON arguments converted to its parameter types; each
     * UniJSCallback parameter gets a callback that prints its payloads. Then runs the main
     * looper until the answers have arrived.
     */
    public Object call(String name, String method, JSONArray args) throws Exception {
        print("> " + name + "." + method + JSON.toJSONString(args));
        Object plugin = plugins.get(name);
        // Overloads are not told apart. The first annotated method with the name, in getMethods
        // order, is the one called.
        for (Method candidate : plugin.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                Object[] values = new Object[candidate.getParameterCount()];
                int next = 0;
                for (int index = 0; index < values.length; index++) {
                    Class<?> type = candidate.getParameterTypes()[index];
                    // Callback parameters use no JSON argument, so next counts only the others.
                    // For example, (JSONObject params, UniJSCallback cb) with args [{...}] gives
                    // params = args[0]. Too few args throw; extra ones are ignored.
                    values[index] = type == UniJSCallback.class ? callback(name + "." + method)
                            : args.getObject(next++, candidate.getGenericParameterTypes()[index]);
                }
                // This runs on the test thread whatever the method's uiThread flag says.
                Object result = candidate.invoke(plugin, values);
                if (candidate.getReturnType() != void.class) {
                    print("< return " + text(result));
                }
                // Every call waits here for its answers, so its output is printed before the next
                // call starts.
                loop();
                return result;
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    /**
     * A callback as uni-app's: invoke answers once, invokeAndKeepAlive as often as it is called.
     */
    private UniJSCallback callback(final String source) {
        return new UniJSCallback() {
            // Once invoke has answered, later calls of either kind print nothing.
            private boolean mDone = false;

            @Override
            public void invoke(Object data) {
                if (!mDone) {
                    mDone = true;
                    print("< " + source + " callback: " + text(data));
                }
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                if (!mDone) {
                    print("< " + source + " callback: " + text(data));
                }
            }
        };
    }

    /**
     * Runs the main looper, with time for background threads, until nothing new is printed for
     * a while (at most 20 s).
     */
    public void loop() throws InterruptedException {
        int quiet = 0;
        // A run ends after 16 rounds in a row with no new output. That is 3.2 s of looper time and
        // 0.8 s of real sleep. At most 200 rounds run: 40 s of looper time and 10 s of sleep.
        for (int round = 0; round < 200 && quiet < 16; round++) {
            int printed = output.size();
            // idleFor moves the paused main looper's clock forward, which runs delayed posts. The
            // sleep gives background threads real time.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            // Any new line resets the quiet count.
            quiet = output.size() == printed ? quiet + 1 : 0;
        }
    }

    /**
     * JSON text of a value, with long strings (such as base64 images) cut short.
     */
    private static String text(Object value) {
        // For example, a 100-character string prints as its first 60 characters plus "...".
        // Strings of up to 80 characters print whole.
        return JSON.toJSONString(value, (ValueFilter) (object, name, item) -> item instanceof String
                && ((String) item).length() > 80 ? ((String) item).substring(0, 60) + "..." : item);
    }

    private void print(String line) {
        // The line is recorded before it is printed, and loop() watches output.size().
        output.add(line);
        System.out.println(line);
    }
}
