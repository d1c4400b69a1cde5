/*
 * Bridges an AMap view to the uni-app JavaScript side: settings, camera, snapshot, overlay and
 * image calls come in through the @UniJSMethod methods, and map gestures go back out as named
 * events. The AMap is found lazily: getAMap finds the TextureMapView child of the host view,
 * caches its map and registers this object as a listener once, and every call made before that
 * succeeds does nothing. Each added overlay is kept in a per-type local map and also registered
 * with the AMapOverlayManager singleton, so event handlers can turn an overlay back into its id.
 * Events go to whatever callback zm_setMapCallback last stored, and clear() undoes all of this
 * when the component is destroyed.
 */
package com.velrotor.amapuni.map;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Poi;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.Polyline;
import com.velrotor.amapuni.map.overlay.AMapOverlayManager;
import com.velrotor.amapuni.map.overlay.marker.AMapMoveMarker;
import com.velrotor.amapuni.util.BitmapUtil;
import com.velrotor.amapuni.util.CallbackUtil;
import com.velrotor.amapuni.util.ConvertUtil;
import com.velrotor.amapuni.util.GlideImageUtil;
import com.velrotor.amapuni.util.MD5Util;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.weex_amap.component.WXAMapViewComponent;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 高德地图组件
 */
public class GaodeMapComponent extends WXAMapViewComponent implements
        AMap.OnMapClickListener,
        AMap.OnPOIClickListener,
        AMap.OnMapLongClickListener,
        AMap.OnMarkerClickListener,
        AMap.OnMarkerDragListener,
        AMap.OnPolylineClickListener,
        AMapMoveMarker.OnStepListener {

    /**
     * UI地图
     */
    private TextureMapView mTextureMapView = null;

    /**
     * 高德地图
     */
    private AMap mAMap = null;

    /**
     * 标记
     */
    private Map<String, Marker> mMarkerMap = new HashMap<>();

    /**
     * 多段线
     */
    private Map<String, Polyline> mPolylineMap = new HashMap<>();

    /**
     * 圆
     */
    private Map<String, Circle> mCircleMap = new HashMap<>();

    /**
     * 多边形
     */
    private Map<String, Polygon> mPolygonMap = new HashMap<>();

    /**
     * 地图回调
     */
    private UniJSCallback mMapCallback = null;

    /**
     * 高德地图组件
     */
    public GaodeMapComponent(UniSDKInstance instance,
                             AbsVContainer parent,
                             AbsComponentData basicComponentData) {
        // Passes every argument to the superclass unchanged; the map itself is not looked up here
        // but on the first call that needs it.
        super(instance, parent, basicComponentData);
    }

    /**
     * 初始化高德地图
     */
    @Override
    public void createViewImpl() {
        // The event is fired only after the superclass has finished building the view, so a
        // handler reacting to it runs after creation has completed.
        super.createViewImpl();
        fireEvent("onViewCreated");
    }

    /**
     * 销毁事件的回调方法
     */
    @Override
    public void onActivityDestroy() {
        // Both this and destroy() call clear(). A second run is harmless: the overlay maps are
        // already empty and mAMap is null, so it only resets fields that are already null.
        super.onActivityDestroy();
        clear();
    }

    /**
     * 销毁地图组件
     */
    @Override
    public void destroy() {
        // Calls the superclass first and then drops this component's overlays, listeners and
        // cached references via clear().
        super.destroy();
        clear();
    }

    /**
     * 获取UI地图
     */
    private TextureMapView getTextureMapView() {
        // Cached after the first successful search; clear() sets it back to null so the host view
        // is searched again.
        if (mTextureMapView != null) {
            return mTextureMapView;
        }

        // Stores the display metrics in a static field of GaodeMapConverter before any search.
        // This runs on every call until a map view is found, and the field is shared by all
        // instances.
        GaodeMapConverter.sDisplayMetrics = getContext().getResources().getDisplayMetrics();

        FrameLayout hostView = getHostView();
        if (hostView != null) {
            // Scans only the direct children of the host view and returns the first
            // TextureMapView. If none is present, null is returned and nothing is cached, so the
            // next call scans again.
            for (int index = 0; index < hostView.getChildCount(); index++) {
                View childView = hostView.getChildAt(index);
                if (childView instanceof TextureMapView) {
                    mTextureMapView = (TextureMapView) childView;
                    return mTextureMapView;
                }
            }
        }
        return null;
    }

    /**
     * 获取高德地图
     */
    private AMap getAMap() {
        // Listener registration sits behind this cache check, so each listener is added once per
        // cached AMap. After clear() nulls mAMap, the next call registers them again on the
        // freshly obtained map.
        if (mAMap != null) {
            return mAMap;
        }

        TextureMapView uiMapView = getTextureMapView();
        if (uiMapView != null) {
            // Every event handler below depends on these registrations; without them no map, POI,
            // marker or polyline event reaches mMapCallback.
            mAMap = uiMapView.getMap();
            mAMap.addOnMapClickListener(this);
            mAMap.addOnPOIClickListener(this);
            mAMap.addOnMapLongClickListener(this);
            mAMap.addOnMarkerClickListener(this);
            mAMap.addOnMarkerDragListener(this);
            mAMap.addOnPolylineClickListener(this);
        }

        return mAMap;
    }

    /**
     * 清除内容
     */
    private void clear() {
        // Overlays are removed while mAMap is still set, then the listeners are detached, and only
        // after that are the cached references nulled.
        zm_removeAllMarkers();
        zm_removeAllPolylines();
        zm_removeAllCircles();
        zm_removeAllPolygons();

        // Null when the map was never obtained, in which case there are no listeners to remove.
        if (null != mAMap) {
            mAMap.removeOnMapClickListener(this);
            mAMap.removeOnPOIClickListener(this);
            mAMap.removeOnMapLongClickListener(this);
            mAMap.removeOnMarkerClickListener(this);
            mAMap.removeOnMarkerDragListener(this);
            mAMap.removeOnPolylineClickListener(this);
        }

        // Nulling these forces a fresh host-view search and a new listener registration on the
        // next getAMap call. Events arriving after this point are passed with a null callback.
        mTextureMapView = null;
        mAMap = null;
        mMapCallback = null;
    }

    /**
     * 设置Map回调
     */
    @UniJSMethod
    public void zm_setMapCallback(UniJSCallback callback) {
        // Replaces any earlier callback. Every map event handler in this class reads this field
        // when the event happens, not when it was registered.
        mMapCallback = callback;
    }

    /**
     * 设置定位点样式
     */
    @UniJSMethod
    public void zm_setMyLocationStyle(JSONObject json) {
        AMap aMap = getAMap();
        if (aMap != null) {
            // GaodeMapConverter builds the MyLocationStyle from the JSON. The style is applied
            // only once the map has been found.
            aMap.setMyLocationStyle(GaodeMapConverter.convertToMyLocationStyle(json));
        }
    }

    /**
     * 设置是否可显示定位图层
     */
    @UniJSMethod
    public void zm_setMyLocationEnabled(boolean enabled) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.setMyLocationEnabled(enabled);
        }
    }

    /**
     * 设置室内地图是否可用。
     */
    @UniJSMethod
    public void zm_showIndoorMap(boolean enabled) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.showIndoorMap(enabled);
        }
    }

    /**
     * 设置地图的图层类型
     */
    @UniJSMethod
    public void zm_setMapType(int type) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.setMapType(type);
        }
    }

    /**
     * 设置地图是否显示实时交通图。
     */
    @UniJSMethod
    public void zm_setTrafficEnabled(boolean enabled) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.setTrafficEnabled(enabled);
        }
    }

    /**
     * 设置地图显示的语言类型。
     */
    @UniJSMethod
    public void zm_setMapLanguage(String language) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.setMapLanguage(language);
        }
    }

    /**
     * 设置个性化地图样式。
     */
    @UniJSMethod
    public void zm_setCustomMapStyle(JSONObject json) {
        AMap aMap = getAMap();
        if (aMap != null) {
            // fastjson maps the JSON keys onto CustomMapStyleOptions bean properties; keys that
            // match no property have no effect.
            aMap.setCustomMapStyle(JSON.toJavaObject(json, CustomMapStyleOptions.class));
        }
    }

    /**
     * 获取UI设置
     */
    private UiSettings getUiSettings() {
        AMap aMap = getAMap();
        // Returns null until the map view exists, which makes every UiSettings setter below a
        // silent no-op and leaves every getter's callback uninvoked.
        return aMap != null ? aMap.getUiSettings() : null;
    }

    /**
     * 设置是否允许显示缩放按钮
     */
    @UniJSMethod
    public void zm_setZoomControlsEnabled(boolean enabled) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            ui.setZoomControlsEnabled(enabled);
        }
    }

    /**
     * 定制缩放按钮的位置
     */
    @UniJSMethod
    public void zm_setZoomPosition(int position) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            ui.setZoomPosition(position);
        }
    }

    /**
     * 得到缩放按钮的位置
     */
    @UniJSMethod
    public void zm_getZoomPosition(final UniJSCallback callback) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            if (callback != null) {
                // The callback fires only when both the map and the callback exist. Otherwise the
                // JS side gets no reply at all, not even a default value. The same applies to
                // every getter below.
                callback.invoke(ui.getZoomPosition());
            }
        }
    }

    /**
     * 设置是否允许显示指南针
     */
    @UniJSMethod
    public void zm_setCompassEnabled(boolean enabled) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            ui.setCompassEnabled(enabled);
        }
    }

    /**
     * 设置是否允许显示定位按钮
     */
    @UniJSMethod
    public void zm_setMyLocationButtonEnabled(boolean enabled) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            ui.setMyLocationButtonEnabled(enabled);
        }
    }

    /**
     * 设置比例尺控件是否允许显示
     */
    @UniJSMethod
    public void zm_setScaleControlsEnabled(boolean enabled) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            ui.setScaleControlsEnabled(enabled);
        }
    }

    /**
     * 高德地图专属标识方向的位置设置
     */
    @UniJSMethod
    public void zm_setLogoPosition(int position) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            ui.setLogoPosition(position);
        }
    }

    /**
     * 设置是否允许缩放地图
     */
    @UniJSMethod
    public void zm_setZoomGesturesEnabled(boolean enabled) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            ui.setZoomGesturesEnabled(enabled);
        }
    }

    /**
     * 设置是否允许拖拽手势
     */
    @UniJSMethod
    public void zm_setScrollGesturesEnabled(boolean enabled) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            ui.setScrollGesturesEnabled(enabled);
        }
    }

    /**
     * 设置是否允许旋转手势
     */
    @UniJSMethod
    public void zm_setRotateGesturesEnabled(boolean enabled) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            ui.setRotateGesturesEnabled(enabled);
        }
    }

    /**
     * 设置是否允许倾斜手势
     */
    @UniJSMethod
    public void zm_setTiltGesturesEnabled(boolean enabled) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            ui.setTiltGesturesEnabled(enabled);
        }
    }

    /**
     * 启用或禁用所有手势。
     */
    @UniJSMethod
    public void zm_setAllGesturesEnabled(boolean enabled) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            ui.setAllGesturesEnabled(enabled);
        }
    }

    /**
     * 判断是否已启用缩放手势
     */
    @UniJSMethod
    public void zm_isZoomGesturesEnabled(final UniJSCallback callback) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            if (callback != null) {
                callback.invoke(ui.isZoomGesturesEnabled());
            }
        }
    }

    /**
     * 判断是否已启用拖拽手势
     */
    @UniJSMethod
    public void zm_isScrollGesturesEnabled(final UniJSCallback callback) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            if (callback != null) {
                callback.invoke(ui.isScrollGesturesEnabled());
            }
        }
    }

    /**
     * 判断是否已启用旋转手势
     */
    @UniJSMethod
    public void zm_isRotateGesturesEnabled(final UniJSCallback callback) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            if (callback != null) {
                callback.invoke(ui.isRotateGesturesEnabled());
            }
        }
    }

    /**
     * 判断是否已启用倾斜手势
     */
    @UniJSMethod
    public void zm_isTiltGesturesEnabled(final UniJSCallback callback) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            if (callback != null) {
                callback.invoke(ui.isTiltGesturesEnabled());
            }
        }
    }

    /**
     * 设置用于地图中心点显示的屏幕坐标。
     */
    @UniJSMethod
    public void zm_setPointToCenter(int x, int y) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.setPointToCenter(x, y);
        }
    }

    /**
     * 设置手势缩放是否以地图中心点为基准。
     */
    @UniJSMethod
    public void zm_setGestureScaleByMapCenter(boolean enabled) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            ui.setGestureScaleByMapCenter(enabled);
        }
    }

    /**
     * 将地图相机直接移动到新位置
     */
    @UniJSMethod
    public void zm_moveCamera(JSONObject json) {
        AMap aMap = getAMap();
        if (aMap != null) {
            // Jumps straight to the new position with no animation and no completion callback,
            // unlike zm_animateCamera.
            aMap.moveCamera(GaodeMapConverter.convertToCameraUpdate(json));
        }
    }

    /**
     * 以地图状态动画的形式将地图相机从当前位置移动到新位置
     */
    @UniJSMethod
    public void zm_animateCamera(JSONObject json, int time, final UniJSCallback jsCallback) {
        AMap aMap = getAMap();
        if (aMap != null) {
            // Passes time to AMap as the animation duration. Exactly one of the two callbacks
            // reports the outcome as a named event through CallbackUtil.onCallback, with no
            // payload.
            aMap.animateCamera(GaodeMapConverter.convertToCameraUpdate(json), time, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    CallbackUtil.onCallback("onFinish", null, jsCallback);
                }

                @Override
                public void onCancel() {
                    CallbackUtil.onCallback("onCancel", null, jsCallback);
                }
            });
        }
    }

    /**
     * 设置地图的显示范围
     */
    @UniJSMethod
    public void zm_setMapStatusLimits(JSONObject json) {
        AMap aMap = getAMap();
        if (aMap != null) {
            // The JSON is turned into LatLngBounds by the converter and limits where the camera
            // may go.
            aMap.setMapStatusLimits(GaodeMapConverter.convertToLatLngBounds(json));
        }
    }

    /**
     * 获取屏幕快照
     */
    @UniJSMethod
    public void zm_getMapScreenShot(final UniJSCallback jsCallback) {
        AMap aMap = getAMap();
        if (aMap != null) {
            // AMap delivers the screenshot asynchronously. Only the overload with a status reports
            // back; the bitmap-only overload is left empty.
            aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                @Override
                public void onMapScreenShot(Bitmap bitmap, int status) {
                    if (jsCallback != null) {
                        JSONObject json = new JSONObject();
                        // The bitmap is converted by ConvertUtil.convertBitmap and sent next to
                        // AMap's status code in one JSON object.
                        json.put("bitmap", ConvertUtil.convertBitmap(bitmap));
                        json.put("status", status);
                        jsCallback.invoke(json);
                    }
                }

                @Override
                public void onMapScreenShot(Bitmap bitmap) {
                }
            });
        }
    }

    /**
     * 获取屏幕快照
     */
    @UniJSMethod
    public void zm_getMapScreenShotWithFile(final String path, final UniJSCallback jsCallback) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                @Override
                public void onMapScreenShot(Bitmap bitmap, int status) {
                    //保存图片到本地
                    BitmapUtil.saveBitmap(bitmap, path);

                    if (jsCallback != null) {
                        JSONObject json = new JSONObject();
                        json.put("path", path);
                        json.put("status", status);
                        jsCallback.invoke(json);
                    }
                }

                @Override
                public void onMapScreenShot(Bitmap bitmap) {
                }
            });
        }
    }

    /**
     * 获取地图快照
     */
    @UniJSMethod
    public void zm_takeSnapshot(final JSONObject params, final UniJSCallback jsCallback) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                @Override
                public void onMapScreenShot(Bitmap bitmap, int status) {
                    // The defaults are a fixed file in the external cache directory (the internal
                    // one while external storage is unavailable) at quality 100. Each params key
                    // overrides one default only when it is present.
                    File cacheDir = getContext().getExternalCacheDir();
                    // getExternalCacheDir returns null when external storage is unavailable, so
                    // the internal cache directory is used instead.
                    if (cacheDir == null) {
                        cacheDir = getContext().getCacheDir();
                    }
                    // Because the default file name is fixed, each snapshot taken without a "path"
                    // key overwrites the previous one.
                    String path = cacheDir.getAbsolutePath() + "/map_snapshot.jpeg";
                    int quality = 100;
                    int width = 0;
                    int height = 0;
                    if (null != params) {
                        // Checks for the presence of a key, not for a valid value. A present key
                        // is used as given, even if its value is empty.
                        if (params.containsKey("path")) {
                            path = params.getString("path");
                        }
                        if (params.containsKey("quality")) {
                            quality = params.getIntValue("quality");
                        }
                        if (params.containsKey("width")) {
                            width = params.getIntValue("width");
                        }
                        if (params.containsKey("height")) {
                            height = params.getIntValue("height");
                        }
                    }

                    //保存图片到本地
                    if (width > 0 && height > 0) {
                        // Scaling happens only when both sizes are positive. For example, params
                        // {"quality":80,"width":200} leaves height at 0, so the unscaled branch
                        // saves the full bitmap at quality 80.
                        BitmapUtil.saveBitmap(bitmap, path, width, height, quality);
                    } else {
                        BitmapUtil.saveBitmap(bitmap, path, quality);
                    }

                    // Reports the path that was finally used, so a caller relying on the default
                    // learns where the file went.
                    if (jsCallback != null) {
                        JSONObject json = new JSONObject();
                        json.put("path", path);
                        json.put("status", status);
                        jsCallback.invoke(json);
                    }
                }

                @Override
                public void onMapScreenShot(Bitmap bitmap) {
                }
            });
        }
    }

    /**
     * 添加Marker
     */
    @UniJSMethod
    public void zm_addMarker(JSONObject json, final UniJSCallback callback) {
        // Stays "" when the map is not ready or addMarker returns null, so the callback then
        // receives an empty id.
        String key = "";
        AMap aMap = getAMap();
        if (aMap != null) {
            Marker marker = aMap.addMarker(GaodeMapConverter.convertToMarkerOptions(getContext(), json));
            if (marker != null) {
                // A caller-supplied markerId is used as-is. A duplicate id overwrites the earlier
                // entry in mMarkerMap, so later removals by that id reach only the newest marker.
                if (json != null && json.containsKey("markerId")) {
                    key = json.getString("markerId");
                } else {
                    // Without a markerId, a key is generated by MD5Util.random(); the caller
                    // learns it only through the callback.
                    key = MD5Util.random();
                }

                mMarkerMap.put(key, marker);
                // Registering with the shared manager is what lets the click and drag handlers and
                // onMoveMarkerStep turn a Marker back into this key via getMarkerId.
                AMapOverlayManager.getInstance().addMarker(key, marker);
            }
        }
        if (callback != null) {
            callback.invoke(key);
        }
    }

    /**
     * 删除Marker
     */
    @UniJSMethod
    public void zm_removeMarker(String markerId) {
        // Any move marker under the same id is removed first. This happens even when no plain
        // marker with that id exists.
        zm_removeMoveMarker(markerId);

        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            marker.remove();

            // The local entry and the manager entry are dropped only when the id was found
            // locally. An unknown id leaves both untouched apart from the move-marker removal
            // above.
            mMarkerMap.remove(markerId);

            AMapOverlayManager.getInstance().removeMarker(markerId);
        }
    }

    /**
     * 删除所有Marker点
     */
    @UniJSMethod
    public void zm_removeAllMarkers() {
        // Calls removeAllMoveMarkers on the shared manager before the plain markers are removed.
        zm_removeAllMoveMarkers();

        // Removes each marker from the map and from the manager while iterating. The local map is
        // emptied only after the loop, so it is never modified during iteration.
        for (String key : mMarkerMap.keySet()) {
            Marker marker = mMarkerMap.get(key);
            marker.remove();

            AMapOverlayManager.getInstance().removeMarker(key);
        }

        mMarkerMap.clear();
    }

    /**
     * 添加移动标识物
     */
    @UniJSMethod
    public void zm_addMoveMarker(String markerId) {
        // Does not create anything. It looks up a move marker the manager already holds and makes
        // this component its step listener; an unknown id does nothing.
        AMapMoveMarker marker = AMapOverlayManager.getInstance().getMoveMarker(markerId);
        if (marker != null) {
            // With this set, each step of the marker's movement arrives at onMoveMarkerStep and is
            // forwarded to mMapCallback.
            marker.stepListener = this;
        }
    }

    /**
     * 给移动标识物添加移动轨迹
     *
     * @param markerId 移动标志物
     * @param pathId   移动轨迹
     */
    @UniJSMethod
    public void zm_addMovePolyline(String markerId, String pathId) {
        AMapMoveMarker marker = AMapOverlayManager.getInstance().getMoveMarker(markerId);
        if (marker != null) {
            // The path comes only from this component's polyline map, so an unknown pathId hands
            // setPolyline a null.
            marker.setPolyline(mPolylineMap.get(pathId));
        }
    }

    /**
     * 跟随轨迹
     *
     * @param markerId 移动标志物
     * @param pathId   移动轨迹
     */
    @UniJSMethod
    public void zm_addFollowPolyline(String markerId, String pathId) {
        AMapMoveMarker marker = AMapOverlayManager.getInstance().getMoveMarker(markerId);
        if (marker != null) {
            // Resolves the polyline the same way as zm_addMovePolyline, by pathId from the local
            // map, and hands it to setFollowPolyline.
            marker.setFollowPolyline(mPolylineMap.get(pathId));
        }
    }

    /**
     * 跟随点
     *
     * @param markerId 移动标志物
     */
    @UniJSMethod
    public void zm_setFollowPoint(String markerId, JSONObject json) {
        AMapMoveMarker marker = AMapOverlayManager.getInstance().getMoveMarker(markerId);
        if (marker != null) {
            // The JSON point is converted once per call; an unknown markerId skips the conversion
            // entirely.
            marker.setFollowPoint(GaodeMapConverter.convertToLatLng(json));
        }
    }

    /**
     * 跟随点
     *
     * @param markerList 所有的移动标志物
     */
    @UniJSMethod
    public void zm_setFollowPoints(List<String> markerList, JSONObject json) {
        // A null or empty list does nothing. Otherwise each id gets the same point, and ids with
        // no move marker are skipped inside zm_setFollowPoint.
        if (null != markerList && markerList.size() > 0) {
            for (String markerId : markerList) {
                zm_setFollowPoint(markerId, json);
            }
        }
    }

    /**
     * 删除移动标识物
     */
    @UniJSMethod
    public void zm_removeMoveMarker(String markerId) {
        // Only the manager's move-marker entry is touched; any plain marker under this id stays in
        // mMarkerMap.
        AMapOverlayManager.getInstance().removeMoveMarker(markerId);
    }

    /**
     * 删除所有移动标识物
     */
    @UniJSMethod
    public void zm_removeAllMoveMarkers() {
        AMapOverlayManager.getInstance().removeAllMoveMarkers();
    }

    /**
     * 移动覆盖物时是否支持旋转
     *
     * @param markerId     移动标志物
     * @param enableRotate 是否支持旋转
     */
    @UniJSMethod
    public void zm_enableMoveMarkerRotate(String markerId, boolean enableRotate) {
        AMapMoveMarker marker = AMapOverlayManager.getInstance().getMoveMarker(markerId);
        if (marker != null) {
            marker.enableRotate = enableRotate;
        }
    }

    /**
     * 设置需要平滑移动的所有的位置点
     *
     * @param markerId   移动标志物
     * @param points     多个位置点
     * @param durationMs 每个位置点之间的时间
     */
    @UniJSMethod
    public void zm_setMoveMarkerPoints(String markerId, JSONArray points, int durationMs) {
        AMapMoveMarker marker = AMapOverlayManager.getInstance().getMoveMarker(markerId);
        if (marker != null) {
            // The whole JSON array is converted to LatLng values before it reaches the marker,
            // together with the per-step duration.
            marker.setPoints(GaodeMapConverter.convertToLatLngs(points), durationMs);
        }
    }

    /**
     * 设置下一个位置点
     *
     * @param markerId       移动标志物
     * @param nextPoint      下个位置点
     * @param passedDuration 下个位置点和上个位置点的时间
     */
    @UniJSMethod
    public void zm_setMoveMarkerPoint(String markerId, JSONObject nextPoint, int passedDuration) {
        AMapMoveMarker marker = AMapOverlayManager.getInstance().getMoveMarker(markerId);
        if (marker != null) {
            // Hands one converted point plus the time since the previous point to the move marker.
            marker.setPoint(GaodeMapConverter.convertToLatLng(nextPoint), passedDuration);
        }
    }

    /**
     * 设置需要进行平滑移动的所有的轨迹点（移动轨迹）
     *
     * @param markerId       移动标志物
     * @param pathPoints     多个坐标点，移动的轨迹点
     * @param passedDuration 上个位置点和下个位置点的时间
     */
    @UniJSMethod
    public void zm_setMoveMarkerPathPoints(String markerId, JSONArray pathPoints, int passedDuration) {
        AMapMoveMarker marker = AMapOverlayManager.getInstance().getMoveMarker(markerId);
        if (marker != null) {
            // Like zm_setMoveMarkerPoints, but calls setPathPoints, passing passedDuration
            // unchanged.
            marker.setPathPoints(GaodeMapConverter.convertToLatLngs(pathPoints), passedDuration);
        }
    }

    /**
     * 手动移动到某个位置
     *
     * @param markerId 移动标志点
     * @param progress 移动到的位置
     */
    @UniJSMethod
    public void zm_setMoveMarkerProgress(String markerId, int progress) {
        AMapMoveMarker marker = AMapOverlayManager.getInstance().getMoveMarker(markerId);
        if (marker != null) {
            // progress is passed straight to setMoveProgress with no range check here.
            marker.setMoveProgress(progress);
        }
    }

    /**
     * 开始平滑移动
     */
    @UniJSMethod
    public void zm_startMoveMarker(String markerId) {
        AMapMoveMarker marker = AMapOverlayManager.getInstance().getMoveMarker(markerId);
        if (marker != null) {
            // Starts movement only for a move marker the manager already knows; an unknown id is
            // ignored.
            marker.startSmoothMove();
        }
    }

    /**
     * 停止移动
     */
    @UniJSMethod
    public void zm_stopMoveMarker(String markerId) {
        AMapMoveMarker marker = AMapOverlayManager.getInstance().getMoveMarker(markerId);
        if (marker != null) {
            // Stops movement; the marker stays registered and can be started again with
            // zm_startMoveMarker.
            marker.stopMove();
        }
    }

    /**
     * 添加多段线
     */
    @UniJSMethod
    public void zm_addPolyline(JSONObject json, final UniJSCallback callback) {
        // Follows the same key rules as zm_addMarker: "" when nothing was added, polylineId when
        // given, otherwise MD5Util.random().
        String key = "";
        AMap aMap = getAMap();
        if (aMap != null) {
            Polyline polyline = aMap.addPolyline(GaodeMapConverter.convertToPolylineOptions(json));
            if (polyline != null) {
                if (json != null && json.containsKey("polylineId")) {
                    key = json.getString("polylineId");
                } else {
                    key = MD5Util.random();
                }

                // Storing the polyline locally is what lets zm_addMovePolyline and
                // zm_addFollowPolyline find it by id.
                mPolylineMap.put(key, polyline);
                // Registering with the manager is what lets onPolylineClick turn a clicked
                // Polyline back into this key.
                AMapOverlayManager.getInstance().addPolyline(key, polyline);
            }
        }
        if (callback != null) {
            callback.invoke(key);
        }
    }

    /**
     * 删除多段线
     */
    @UniJSMethod
    public void zm_removePolyline(String polylineId) {
        // The polyline is looked up in the shared manager, not in mPolylineMap. The local entry is
        // then dropped by id.
        Polyline polyline = AMapOverlayManager.getInstance().getPolyline(polylineId);
        if (polyline != null) {
            polyline.remove();

            mPolylineMap.remove(polylineId);

            AMapOverlayManager.getInstance().removePolyline(polylineId);
        }
    }

    /**
     * 删除所有多段线
     */
    @UniJSMethod
    public void zm_removeAllPolylines() {
        // Iterates the local map and removes each polyline from the map and from the manager. The
        // local map is cleared only after the loop.
        for (String key : mPolylineMap.keySet()) {
            Polyline polyline = mPolylineMap.get(key);
            polyline.remove();

            AMapOverlayManager.getInstance().removePolyline(key);
        }

        mPolylineMap.clear();
    }

    /**
     * 添加圆
     */
    @UniJSMethod
    public void zm_addCircle(JSONObject json, final UniJSCallback callback) {
        // Uses the same key handling as the other add methods, with "circleId" as the
        // caller-supplied key.
        String key = "";
        AMap aMap = getAMap();
        if (aMap != null) {
            Circle circle = aMap.addCircle(GaodeMapConverter.convertToCircleOptions(json));
            if (circle != null) {
                if (json != null && json.containsKey("circleId")) {
                    key = json.getString("circleId");
                } else {
                    key = MD5Util.random();
                }

                // Kept both locally, for zm_removeAllCircles, and in the manager, which
                // zm_removeCircle uses for lookups.
                mCircleMap.put(key, circle);
                AMapOverlayManager.getInstance().addCircle(key, circle);
            }
        }
        if (callback != null) {
            callback.invoke(key);
        }
    }

    /**
     * 删除圆
     */
    @UniJSMethod
    public void zm_removeCircle(String circleId) {
        // Found through the manager. The local entry and the manager entry are dropped only if the
        // manager returned a circle.
        Circle circle = AMapOverlayManager.getInstance().getCircle(circleId);
        if (circle != null) {
            circle.remove();

            mCircleMap.remove(circleId);

            AMapOverlayManager.getInstance().removeCircle(circleId);
        }
    }

    /**
     * 删除所有圆
     */
    @UniJSMethod
    public void zm_removeAllCircles() {
        // Same pattern as zm_removeAllPolylines: each circle leaves the map and the manager, then
        // the local map is cleared once.
        for (String key : mCircleMap.keySet()) {
            Circle circle = mCircleMap.get(key);
            circle.remove();

            AMapOverlayManager.getInstance().removeCircle(key);
        }

        mCircleMap.clear();
    }

    /**
     * 添加多边形
     */
    @UniJSMethod
    public void addPolygon(JSONObject json, final UniJSCallback callback) {
        // Unlike the other add methods, this one carries no zm_ prefix, but it follows the same
        // key rules, using "polygonId".
        String key = "";
        AMap aMap = getAMap();
        if (aMap != null) {
            Polygon polygon = aMap.addPolygon(GaodeMapConverter.convertToPolygonOptions(json));
            if (polygon != null) {
                if (json != null && json.containsKey("polygonId")) {
                    key = json.getString("polygonId");
                } else {
                    key = MD5Util.random();
                }

                // The local entry feeds zm_removeAllPolygons, and the manager entry is what
                // removePolygon uses for lookups.
                mPolygonMap.put(key, polygon);
                AMapOverlayManager.getInstance().addPolygon(key, polygon);
            }
        }
        if (callback != null) {
            callback.invoke(key);
        }
    }

    /**
     * 删除多边形
     */
    @UniJSMethod
    public void removePolygon(String polygonId) {
        // Looked up through the manager, like circles and polylines. An id the manager lacks
        // leaves mPolygonMap unchanged.
        Polygon polygon = AMapOverlayManager.getInstance().getPolygon(polygonId);
        if (polygon != null) {
            polygon.remove();

            mPolygonMap.remove(polygonId);

            AMapOverlayManager.getInstance().removePolygon(polygonId);
        }
    }

    /**
     * 删除所有多边形
     */
    @UniJSMethod
    public void zm_removeAllPolygons() {
        // Removes each polygon from the map and from the manager, then clears the local map after
        // iterating.
        for (String key : mPolygonMap.keySet()) {
            Polygon polygon = mPolygonMap.get(key);
            polygon.remove();

            AMapOverlayManager.getInstance().removePolygon(key);
        }

        mPolygonMap.clear();
    }

    /**
     * 添加地面覆盖物
     */
    @UniJSMethod
    public void zm_addGroundOverlay(JSONObject json, UniJSCallback callback) {
        // Delegates to the addGroundOverlay inherited from WXAMapViewComponent. Ground overlays
        // are therefore not tracked in this class's maps or in the manager.
        addGroundOverlay(json, callback);
    }

    /**
     * 更新地面覆盖物
     */
    @UniJSMethod
    public void zm_updateGroundOverlay(JSONObject json, UniJSCallback callback) {
        // Passes the JSON and callback unchanged to the inherited updateGroundOverlay.
        updateGroundOverlay(json, callback);
    }

    /**
     * 删除地面覆盖物
     */
    @UniJSMethod
    public void zm_removeGroundOverlay(JSONObject json, UniJSCallback callback) {
        // Passes the JSON and callback unchanged to the inherited removeGroundOverlay.
        removeGroundOverlay(json, callback);
    }

    /**
     * 加载图片
     */
    @UniJSMethod
    public void zm_loadImage(JSONObject params, final UniJSCallback jsCallback) {
        // Loading is asynchronous through GlideImageUtil. The JS callback receives the bitmap
        // converted by convertBitmap once onGlideImage fires.
        GlideImageUtil.preloadImage(getContext(), params, new GlideImageUtil.OnGlideImageListener() {
            @Override
            public void onGlideImage(Bitmap bitmap) {
                if (jsCallback != null) {
                    jsCallback.invoke(ConvertUtil.convertBitmap(bitmap));
                }
            }
        });
    }

    /**
     * 加载图片
     */
    @UniJSMethod
    public void loadImage(String path, final UniJSCallback jsCallback) {
        // Takes a single path instead of the params object and replies through the same
        // convertBitmap conversion.
        GlideImageUtil.loadImage(getContext(), path, new GlideImageUtil.OnGlideImageListener() {
            @Override
            public void onGlideImage(Bitmap bitmap) {
                if (jsCallback != null) {
                    jsCallback.invoke(ConvertUtil.convertBitmap(bitmap));
                }
            }
        });
    }

    /**
     * 加载圆形图片
     */
    @UniJSMethod
    public void loadCircleImage(String path, final UniJSCallback jsCallback) {
        GlideImageUtil.loadCircleImage(getContext(), path, new GlideImageUtil.OnGlideImageListener() {
            @Override
            public void onGlideImage(Bitmap bitmap) {
                if (jsCallback != null) {
                    // Circular images are returned through convertPNGBitmap, whereas the plain
                    // image loaders use convertBitmap.
                    jsCallback.invoke(ConvertUtil.convertPNGBitmap(bitmap));
                }
            }
        });
    }

    /**
     * 加载圆角图片
     */
    @UniJSMethod
    public void loadRoundImage(String path, int radius, final UniJSCallback jsCallback) {
        GlideImageUtil.loadRoundImage(getContext(), path, radius, new GlideImageUtil.OnGlideImageListener() {
            @Override
            public void onGlideImage(Bitmap bitmap) {
                if (jsCallback != null) {
                    // Passes radius to loadRoundImage and, like the circular loader, replies with
                    // convertPNGBitmap.
                    jsCallback.invoke(ConvertUtil.convertPNGBitmap(bitmap));
                }
            }
        });
    }

    /**
     * 获取高德专属标识的位置
     */
    @UniJSMethod
    public void zm_getLogoPosition(final UniJSCallback callback) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            if (callback != null) {
                // Returns the logo position code only once the map exists; otherwise the callback
                // is never invoked.
                callback.invoke(ui.getLogoPosition());
            }
        }
    }

    /**
     * 返回指南针启用状态
     */
    @UniJSMethod
    public void zm_isCompassEnabled(final UniJSCallback callback) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            if (callback != null) {
                callback.invoke(ui.isCompassEnabled());
            }
        }
    }

    /**
     * 返回手势缩放是否以地图中心点为基准。
     */
    @UniJSMethod
    public void zm_isGestureScaleByMapCenter(final UniJSCallback callback) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            if (callback != null) {
                callback.invoke(ui.isGestureScaleByMapCenter());
            }
        }
    }

    /**
     * 室内地图楼层切换控件是否已启用。
     */
    @UniJSMethod
    public void zm_isIndoorSwitchEnabled(final UniJSCallback callback) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            if (callback != null) {
                callback.invoke(ui.isIndoorSwitchEnabled());
            }
        }
    }

    /**
     * 判断是否已启用定位按钮。
     */
    @UniJSMethod
    public void zm_isMyLocationButtonEnabled(final UniJSCallback callback) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            if (callback != null) {
                callback.invoke(ui.isMyLocationButtonEnabled());
            }
        }
    }

    /**
     * 判断是否显示比例尺
     */
    @UniJSMethod
    public void zm_isScaleControlsEnabled(final UniJSCallback callback) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            if (callback != null) {
                callback.invoke(ui.isScaleControlsEnabled());
            }
        }
    }

    /**
     * 判断是否显示缩放控件
     */
    @UniJSMethod
    public void zm_isZoomControlsEnabled(final UniJSCallback callback) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            if (callback != null) {
                callback.invoke(ui.isZoomControlsEnabled());
            }
        }
    }

    /**
     * 设置是否显示室内地图楼层切换控件。
     */
    @UniJSMethod
    public void zm_setIndoorSwitchEnabled(boolean enabled) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            // Applied through UiSettings, so it does nothing until the map view has been found.
            ui.setIndoorSwitchEnabled(enabled);
        }
    }

    /**
     * 设置logo 相对于底图底部的边距
     */
    @UniJSMethod
    public void zm_setLogoBottomMargin(int bottomMargin) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            // The margin goes to UiSettings unchanged, with no unit conversion here.
            ui.setLogoBottomMargin(bottomMargin);
        }
    }

    /**
     * 设置高德专属标识左边的位置
     */
    @UniJSMethod
    public void zm_setLogoLeftMargin(int leftMargin) {
        UiSettings ui = getUiSettings();
        if (ui != null) {
            ui.setLogoLeftMargin(leftMargin);
        }
    }

    /**
     * 设置是否允许在地图上点击POI标识。
     */
    @UniJSMethod
    public void zm_setTouchPoiEnable(boolean enabled) {
        AMap aMap = getAMap();
        if (aMap != null) {
            // Set on the AMap rather than on UiSettings; it takes effect only once the map has
            // been found.
            aMap.setTouchPoiEnable(enabled);
        }
    }

    /**
     * 控制 是否显示2D/3D 楼块
     */
    @UniJSMethod
    public void zm_showBuildings(boolean enabled) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.showBuildings(enabled);
        }
    }

    /**
     * 控制是否显示文字
     */
    @UniJSMethod
    public void zm_showMapText(boolean enabled) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.showMapText(enabled);
        }
    }

    /**
     * 地图点击事件回调接口
     */
    @Override
    public void onMapClick(LatLng latLng) {
        // Sent through onKeepAliveCallback, since map events can repeat, whereas one-shot results
        // elsewhere use invoke or onCallback. The LatLng is converted by GaodeMapConverter.
        CallbackUtil.onKeepAliveCallback("onMapClick", GaodeMapConverter.convertLatLng(latLng), mMapCallback);
    }

    /**
     * 地图 POI 点击事件回调接口
     */
    @Override
    public void onPOIClick(Poi poi) {
        // fastjson's JSON.toJSON serializes the Poi's bean properties into the event payload.
        CallbackUtil.onKeepAliveCallback("onPOIClick", JSON.toJSON(poi), mMapCallback);
    }

    /**
     * 地图长按事件回调接口
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        // Uses the same payload shape as onMapClick, only under the event name "onMapLongClick".
        CallbackUtil.onKeepAliveCallback("onMapLongClick", GaodeMapConverter.convertLatLng(latLng), mMapCallback);
    }

    /**
     * 点击事件回调接口
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true tells AMap the click is handled. Markers the manager cannot name return
        // false, so AMap's own handling applies and no event is sent.
        String markerId = AMapOverlayManager.getInstance().getMarkerId(marker);
        if (!TextUtils.isEmpty(markerId)) {
            CallbackUtil.onKeepAliveCallback("onMarkerClick", markerId, mMapCallback);
            return true;
        }
        return false;
    }

    /**
     * 开始拖动
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        // Drag events are forwarded only for markers with a known id; unregistered markers are
        // dragged silently.
        String markerId = AMapOverlayManager.getInstance().getMarkerId(marker);
        if (!TextUtils.isEmpty(markerId)) {
            CallbackUtil.onKeepAliveCallback("onMarkerDragStart", markerId, mMapCallback);
        }
    }

    /**
     * 拖动中
     */
    @Override
    public void onMarkerDrag(Marker marker) {
        // Fires repeatedly while the marker moves, each time with only the id; the new position is
        // not included.
        String markerId = AMapOverlayManager.getInstance().getMarkerId(marker);
        if (!TextUtils.isEmpty(markerId)) {
            CallbackUtil.onKeepAliveCallback("onMarkerDrag", markerId, mMapCallback);
        }
    }

    /**
     * 拖动结束
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Sends the final drag event with only the id, so a caller wanting the new position must
        // read it elsewhere.
        String markerId = AMapOverlayManager.getInstance().getMarkerId(marker);
        if (!TextUtils.isEmpty(markerId)) {
            CallbackUtil.onKeepAliveCallback("onMarkerDragEnd", markerId, mMapCallback);
        }
    }

    /**
     * 多段线点击回调。
     */
    @Override
    public void onPolylineClick(Polyline polyline) {
        // A polyline without a registered id produces no event.
        String polylineId = AMapOverlayManager.getInstance().getPolylineId(polyline);
        if (!TextUtils.isEmpty(polylineId)) {
            CallbackUtil.onKeepAliveCallback("onPolylineClick", polylineId, mMapCallback);
        }
    }

    /**
     * 移动覆盖物监听器，收到步骤时回调。
     */
    @Override
    public void onMoveMarkerStep(Marker marker, int progress) {
        // Unlike the other handlers, this sends the event even when the manager returns no id,
        // with markerId set to whatever getMarkerId returned. The progress value is sent under the
        // key "index".
        String markerId = AMapOverlayManager.getInstance().getMarkerId(marker);

        JSONObject json = new JSONObject();
        json.put("markerId", markerId);
        json.put("index", progress);
        CallbackUtil.onKeepAliveCallback("onMoveMarkerStep", json, mMapCallback);
    }
}
