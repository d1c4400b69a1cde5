/*
 * Stand-in for uni-app's map component, which is not served anywhere: its host view is a
 * FrameLayout holding a map view, events go to the instance's listener, and ground overlays
 * take uni-app's documented {id, src, bounds: {southwest, northeast}, opacity}.
 */
package io.dcloud.feature.weex_amap.component;

import android.content.Context;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import java.util.HashMap;
import java.util.Map;

import renderer.RendererTextureMapView;

public class WXAMapViewComponent {

    private final UniSDKInstance mInstance;
    private FrameLayout mHostView = null;
    private TextureMapView mMapView = null;
    private final Map<String, GroundOverlay> mGroundOverlays = new HashMap<>();

    public WXAMapViewComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData data) {
        mInstance = instance;
    }

    public void createViewImpl() {
        mHostView = new FrameLayout(getContext());
        mMapView = new RendererTextureMapView(getContext());
        mMapView.onCreate(null);
        mHostView.addView(mMapView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public FrameLayout getHostView() {
        return mHostView;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    public void fireEvent(String type) {
        AbsSDKInstance.EventListener listener = mInstance.getEventListener();
        if (listener != null) {
            listener.onEvent(type, null);
        }
    }

    public void destroy() {
        release();
    }

    public void onActivityDestroy() {
        release();
    }

    private void release() {
        mGroundOverlays.clear();
        if (mMapView != null) {
            mMapView.onDestroy();
            mHostView.removeView(mMapView);
            mMapView = null;
        }
    }

    public void addGroundOverlay(JSONObject json, UniJSCallback callback) {
        GroundOverlay overlay = null;
        if (mMapView != null && json != null && json.getString("id") != null) {
            GroundOverlayOptions options = new GroundOverlayOptions()
                    .image(BitmapDescriptorFactory.fromPath(json.getString("src")))
                    .positionFromBounds(bounds(json.getJSONObject("bounds")))
                    .transparency(1f - (json.containsKey("opacity") ? json.getFloatValue("opacity") : 1f));
            overlay = mMapView.getMap().addGroundOverlay(options);
            if (overlay != null) {
                remove(json.getString("id"));
                mGroundOverlays.put(json.getString("id"), overlay);
            }
        }
        answer(callback, "addGroundOverlay", overlay != null);
    }

    public void updateGroundOverlay(JSONObject json, UniJSCallback callback) {
        GroundOverlay overlay = json == null ? null : mGroundOverlays.get(json.getString("id"));
        if (overlay != null) {
            if (json.containsKey("src")) {
                overlay.setImage(BitmapDescriptorFactory.fromPath(json.getString("src")));
            }
            if (json.containsKey("bounds")) {
                overlay.setPositionFromBounds(bounds(json.getJSONObject("bounds")));
            }
            if (json.containsKey("opacity")) {
                overlay.setTransparency(1f - json.getFloatValue("opacity"));
            }
        }
        answer(callback, "updateGroundOverlay", overlay != null);
    }

    public void removeGroundOverlay(JSONObject json, UniJSCallback callback) {
        answer(callback, "removeGroundOverlay", json != null && remove(json.getString("id")));
    }

    private boolean remove(String id) {
        GroundOverlay overlay = mGroundOverlays.remove(id);
        if (overlay != null) {
            overlay.remove();
        }
        return overlay != null;
    }

    private static LatLngBounds bounds(JSONObject json) {
        return new LatLngBounds(point(json.getJSONObject("southwest")), point(json.getJSONObject("northeast")));
    }

    private static LatLng point(JSONObject json) {
        return new LatLng(json.getDoubleValue("latitude"), json.getDoubleValue("longitude"));
    }

    private static void answer(UniJSCallback callback, String name, boolean ok) {
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("errMsg", name + (ok ? ":ok" : ":fail"));
            callback.invoke(result);
        }
    }
}
