/*
 * Bridges uni-app JavaScript calls to an AMap instance that belongs to a map view already on a
 * page. getVueMap finds the page's DHMapView under the activity's content view and stores its AMap
 * in mMap. The other JS methods read that one field, either directly or through getUiSettings.
 * While no map is bound they do nothing or return 0, false or null, so getVueMap must succeed
 * before any of them has an effect. Camera animation, screenshots and cache removal report back
 * later through a UniJSCallback; every JS method that returns a value is marked uiThread = false.
 */
package com.velrotor.amapuni.map;

import android.app.Activity;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.IndoorBuildingInfo;
import com.velrotor.amapuni.util.BitmapUtil;
import com.velrotor.amapuni.util.CallbackUtil;
import com.velrotor.amapuni.util.ConvertUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.js.map.amap.UniMapUtil;
import io.dcloud.js.map.amap.adapter.DHMapView;

import java.io.File;

public class GaodeMapModule extends UniModule {

    /**
     * The map bound by the last successful getVueMap. It is null before that and after removeMap
     * or activity destruction, and every map and UI-settings call checks it first.
     */
    private AMap mMap = null;

    @Override
    public void onActivityDestroy() {
        // The parent teardown runs before the reference is dropped, so that a map belonging to the
        // destroyed activity is never reached through this module again.
        super.onActivityDestroy();
        mMap = null;
    }

    @UniJSMethod(uiThread = false)
    public boolean getVueMap(String vuePageId) {
        // A context that is not an Activity has no view tree to search, so the method returns
        // false. A failed lookup leaves mMap untouched, so a map bound earlier stays in use.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity act = (Activity) mUniSDKInstance.getContext();
            // The search starts at android.R.id.content, the root of the activity's content, and
            // matches the map view by the given page id.
            DHMapView mapView = UniMapUtil.findMapView(act.findViewById(android.R.id.content), vuePageId);
            if (mapView != null) {
                // Rebinding replaces any previously held map, so later calls act only on the map
                // of the last page found.
                mMap = mapView.getMap();
                return true;
            }
        }
        return false;
    }

    @UniJSMethod
    public void removeMap() {
        mMap = null;
    }

    /**
     * Not exposed to JS; callers in Java must handle the null returned while no map is bound.
     */
    public AMap getAMap() {
        return mMap;
    }


    @UniJSMethod
    public void animateCamera(JSONObject cameraUpdate, long duration, final UniJSCallback callback) {
        final AMap aMap = getAMap();
        // With no bound map the callback is never invoked, so JS waiting for onFinish or onCancel
        // gets no answer.
        if (aMap == null) return;
        // The JSON update is built into an SDK camera update by GaodeMapConverter. The SDK then
        // reports completion or interruption, each forwarded under its own event name with no
        // payload.
        aMap.animateCamera(GaodeMapConverter.convertToCameraUpdate(cameraUpdate), duration, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
                CallbackUtil.onCallback("onFinish", null, callback);
            }

            @Override
            public void onCancel() {
                CallbackUtil.onCallback("onCancel", null, callback);
            }
        });
    }

    @UniJSMethod
    public void clear(boolean endTask) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        // The flag is passed to the SDK unchanged.
        aMap.clear(endTask);
    }

    @UniJSMethod
    public void setMapLanguage(String language) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.setMapLanguage(language);
    }


    @UniJSMethod(uiThread = false)
    public JSONObject getCameraPosition() {
        AMap aMap = getAMap();
        // JS receives null both when no map is bound and when the converter yields null.
        if (aMap == null) return null;
        return GaodeMapConverter.convertCameraPosition(aMap.getCameraPosition());
    }

    @UniJSMethod(uiThread = false)
    public String getMapContentApprovalNumber() {
        AMap aMap = getAMap();
        if (aMap == null) return null;
        return aMap.getMapContentApprovalNumber();
    }

    @UniJSMethod
    public void getMapScreenShot(final UniJSCallback callback) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        // The listener has two overloads. Both send the bitmap converted by ConvertUtil, and only
        // the second adds the SDK's status. Which one fires is up to the SDK.
        aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
            @Override
            public void onMapScreenShot(Bitmap bitmap) {
                // A null callback is allowed; the screenshot is then taken and discarded.
                if (callback != null) {
                    JSONObject params = new JSONObject();
                    params.put("bitmap", ConvertUtil.convertBitmap(bitmap));
                    callback.invoke(params);
                }
            }

            @Override
            public void onMapScreenShot(Bitmap bitmap, int status) {
                if (callback != null) {
                    JSONObject params = new JSONObject();
                    params.put("bitmap", ConvertUtil.convertBitmap(bitmap));
                    params.put("status", status);
                    callback.invoke(params);
                }
            }
        });
    }


    @UniJSMethod
    public void takeSnapshot(final JSONObject params, final UniJSCallback callback) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
            // Left empty, so the snapshot is saved only when the SDK uses the status-reporting
            // overload below. The one-argument form writes no file and never calls back.
            @Override
            public void onMapScreenShot(Bitmap bitmap) {

            }

            @Override
            public void onMapScreenShot(Bitmap bitmap, int status) {
                // Default target is a fixed file in the app's external cache dir (its internal one
                // while external storage is unavailable), so each call without "path" overwrites
                // the previous snapshot.
                File cacheDir = mUniSDKInstance.getContext().getExternalCacheDir();
                if (cacheDir == null) {
                    cacheDir = mUniSDKInstance.getContext().getCacheDir();
                }
                // The fixed name is joined to the directory with a literal slash.
                String path = cacheDir.getAbsolutePath() + "/map_snapshot.jpeg";
                // Quality defaults to 100. Width and height default to 0, which means keep the
                // screenshot's own size.
                int quality = 100;
                int width = 0;
                int height = 0;
                // A null params object, or a missing key, keeps the default for that value; only
                // keys that are present override it.
                if (params != null) {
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
                // Both sides must be positive to resize. For example, width 800 with height 0
                // fails the test and saves at the original size through the three-argument
                // overload.
                if (width > 0 && height > 0) {
                    BitmapUtil.saveBitmap(bitmap, path, width, height, quality);
                } else {
                    BitmapUtil.saveBitmap(bitmap, path, quality);
                }
                // The result reports the target path, whether it is the default or the caller's
                // own, together with the SDK's status.
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("path", path);
                    result.put("status", status);
                    callback.invoke(result);
                }
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public int getMapTextZIndex() {
        AMap aMap = getAMap();
        if (aMap != null) {
            return aMap.getMapTextZIndex();
        }
        return 0;
    }

    @UniJSMethod(uiThread = false)
    public int getMapType() {
        AMap aMap = getAMap();
        if (aMap != null) {
            return aMap.getMapType();
        }
        return 0;
    }


    @UniJSMethod(uiThread = false)
    public float getMaxZoomLevel() {
        AMap aMap = getAMap();
        if (aMap != null) {
            return aMap.getMaxZoomLevel();
        }
        return 0;
    }

    @UniJSMethod(uiThread = false)
    public float getMinZoomLevel() {
        AMap aMap = getAMap();
        if (aMap != null) {
            return aMap.getMinZoomLevel();
        }
        return 0;
    }

    @UniJSMethod(uiThread = false)
    public String getSatelliteImageApprovalNumber() {
        AMap aMap = getAMap();
        if (aMap != null) {
            return aMap.getSatelliteImageApprovalNumber();
        }
        return null;
    }

    @UniJSMethod(uiThread = false)
    public float getScalePerPixel() {
        AMap aMap = getAMap();
        if (aMap != null) {
            return aMap.getScalePerPixel();
        }
        return 0;
    }

    @UniJSMethod(uiThread = false)
    public boolean isMyLocationEnabled() {
        AMap aMap = getAMap();
        if (aMap != null) {
            return aMap.isMyLocationEnabled();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean isTouchPoiEnable() {
        AMap aMap = getAMap();
        if (aMap != null) {
            return aMap.isTouchPoiEnable();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean isTrafficEnabled() {
        AMap aMap = getAMap();
        if (aMap != null) {
            return aMap.isTrafficEnabled();
        }
        return false;
    }

    @UniJSMethod
    public void moveCamera(JSONObject cameraUpdate) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.moveCamera(GaodeMapConverter.convertToCameraUpdate(cameraUpdate));
    }

    @UniJSMethod
    public void reloadMap() {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.reloadMap();
    }

    @UniJSMethod
    public void removecache(final UniJSCallback callback) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.removecache(new AMap.OnCacheRemoveListener() {
            @Override
            public void onRemoveCacheFinish(boolean success) {
                if (callback != null) {
                    callback.invoke(success);
                }
            }
        });
    }

    @UniJSMethod
    public void resetMinMaxZoomPreference() {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.resetMinMaxZoomPreference();
    }

    @UniJSMethod
    public void runOnDrawFrame() {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.runOnDrawFrame();
    }

    @UniJSMethod
    public void setConstructingRoadEnable(boolean enable) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.setConstructingRoadEnable(enable);
    }

    @UniJSMethod
    public void setCustomMapStyle(JSONObject options) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.setCustomMapStyle(JSON.toJavaObject(options, CustomMapStyleOptions.class));
    }

    @UniJSMethod
    public void setIndoorBuildingInfo(JSONObject buildingInfo) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.setIndoorBuildingInfo(JSON.toJavaObject(buildingInfo, IndoorBuildingInfo.class));
    }

    @UniJSMethod
    public void setLoadOfflineData(boolean load) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.setLoadOfflineData(load);
    }

    @UniJSMethod
    public void setMapStatusLimits(JSONObject latLngBounds) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.setMapStatusLimits(GaodeMapConverter.convertToLatLngBounds(latLngBounds));
    }

    @UniJSMethod
    public void setMapTextZIndex(int textZIndex) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.setMapTextZIndex(textZIndex);
    }


    @UniJSMethod
    public void setMapType(int mapType) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.setMapType(mapType);
    }

    @UniJSMethod
    public void setMaxZoomLevel(float maxZoomLevel) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.setMaxZoomLevel(maxZoomLevel);
    }

    @UniJSMethod
    public void setMinZoomLevel(float minZoomLevel) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.setMinZoomLevel(minZoomLevel);
    }

    @UniJSMethod
    public void setMyLocationEnabled(boolean enable) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.setMyLocationEnabled(enable);
    }


    @UniJSMethod
    public void setMyLocationStyle(JSONObject myLocationStyle) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.setMyLocationStyle(GaodeMapConverter.convertToMyLocationStyle(myLocationStyle));
    }

    @UniJSMethod
    public void setPointToCenter(int x, int y) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.setPointToCenter(x, y);
    }


    @UniJSMethod
    public void setTouchPoiEnable(boolean enable) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.setTouchPoiEnable(enable);
    }

    @UniJSMethod
    public void setTrafficEnabled(boolean traffic) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.setTrafficEnabled(traffic);
    }

    @UniJSMethod
    public void showBuildings(boolean show) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.showBuildings(show);
    }


    @UniJSMethod
    public void showIndoorMap(boolean show) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.showIndoorMap(show);
    }

    @UniJSMethod
    public void showMapText(boolean show) {
        AMap aMap = getAMap();
        if (aMap == null) return;
        aMap.showMapText(show);
    }

    @UniJSMethod
    public void stopAnimation() {
        AMap aMap = getAMap();
        // Stops the animation started by animateCamera, whose callback then gets its onCancel
        // event from the SDK.
        if (aMap == null) return;
        aMap.stopAnimation();
    }

    /**
     * Reads the field directly, which gives the same result as getAMap. The null returned without
     * a map becomes a default value or a no-op in every UI-settings method below.
     */
    private UiSettings getUiSettings() {
        AMap aMap = this.mMap;
        return aMap != null ? aMap.getUiSettings() : null;
    }


    @UniJSMethod(uiThread = false)
    public int getLogoPosition() {
        UiSettings settings = getUiSettings();
        return settings != null ? settings.getLogoPosition() : 0;
    }


    @UniJSMethod(uiThread = false)
    public int getZoomPosition() {
        UiSettings settings = getUiSettings();
        return settings != null ? settings.getZoomPosition() : 0;
    }

    @UniJSMethod(uiThread = false)
    public boolean isCompassEnabled() {
        UiSettings settings = getUiSettings();
        // The short-circuit keeps getUiSettings' null from being dereferenced and gives false
        // without a map. Each boolean getter below follows the same pattern.
        return settings != null && settings.isCompassEnabled();
    }

    @UniJSMethod(uiThread = false)
    public boolean isGestureScaleByMapCenter() {
        UiSettings settings = getUiSettings();
        return settings != null && settings.isGestureScaleByMapCenter();
    }

    @UniJSMethod(uiThread = false)
    public boolean isIndoorSwitchEnabled() {
        UiSettings settings = getUiSettings();
        return settings != null && settings.isIndoorSwitchEnabled();
    }

    @UniJSMethod(uiThread = false)
    public boolean isMyLocationButtonEnabled() {
        UiSettings settings = getUiSettings();
        return settings != null && settings.isMyLocationButtonEnabled();
    }

    @UniJSMethod(uiThread = false)
    public boolean isRotateGesturesEnabled() {
        UiSettings settings = getUiSettings();
        return settings != null && settings.isRotateGesturesEnabled();
    }

    @UniJSMethod(uiThread = false)
    public boolean isScaleControlsEnabled() {
        UiSettings settings = getUiSettings();
        return settings != null && settings.isScaleControlsEnabled();
    }

    @UniJSMethod(uiThread = false)
    public boolean isScrollGesturesEnabled() {
        UiSettings settings = getUiSettings();
        return settings != null && settings.isScrollGesturesEnabled();
    }

    @UniJSMethod(uiThread = false)
    public boolean isTiltGesturesEnabled() {
        UiSettings settings = getUiSettings();
        return settings != null && settings.isTiltGesturesEnabled();
    }

    @UniJSMethod(uiThread = false)
    public boolean isZoomControlsEnabled() {
        UiSettings settings = getUiSettings();
        return settings != null && settings.isZoomControlsEnabled();
    }

    @UniJSMethod(uiThread = false)
    public boolean isZoomGesturesEnabled() {
        UiSettings settings = getUiSettings();
        return settings != null && settings.isZoomGesturesEnabled();
    }


    @UniJSMethod
    public void setAllGesturesEnabled(boolean enabled) {
        UiSettings settings = getUiSettings();
        if (settings == null) return;
        settings.setAllGesturesEnabled(enabled);
    }

    @UniJSMethod
    public void setCompassEnabled(boolean enabled) {
        UiSettings settings = getUiSettings();
        if (settings == null) return;
        settings.setCompassEnabled(enabled);
    }

    @UniJSMethod
    public void setGestureScaleByMapCenter(boolean enabled) {
        UiSettings settings = getUiSettings();
        if (settings == null) return;
        settings.setGestureScaleByMapCenter(enabled);
    }

    @UniJSMethod
    public void setIndoorSwitchEnabled(boolean enabled) {
        UiSettings settings = getUiSettings();
        if (settings == null) return;
        settings.setIndoorSwitchEnabled(enabled);
    }

    @UniJSMethod
    public void setLogoBottomMargin(int bottomMargin) {
        UiSettings settings = getUiSettings();
        if (settings == null) return;
        settings.setLogoBottomMargin(bottomMargin);
    }

    @UniJSMethod
    public void setLogoLeftMargin(int leftMargin) {
        UiSettings settings = getUiSettings();
        if (settings == null) return;
        settings.setLogoLeftMargin(leftMargin);
    }

    @UniJSMethod
    public void setLogoPosition(int position) {
        UiSettings settings = getUiSettings();
        if (settings == null) return;
        settings.setLogoPosition(position);
    }

    @UniJSMethod
    public void setMyLocationButtonEnabled(boolean enabled) {
        UiSettings settings = getUiSettings();
        if (settings == null) return;
        settings.setMyLocationButtonEnabled(enabled);
    }

    @UniJSMethod
    public void setRotateGesturesEnabled(boolean enabled) {
        UiSettings settings = getUiSettings();
        if (settings == null) return;
        settings.setRotateGesturesEnabled(enabled);
    }

    @UniJSMethod
    public void setScaleControlsEnabled(boolean enabled) {
        UiSettings settings = getUiSettings();
        if (settings == null) return;
        settings.setScaleControlsEnabled(enabled);
    }

    @UniJSMethod
    public void setScrollGesturesEnabled(boolean enabled) {
        UiSettings settings = getUiSettings();
        if (settings == null) return;
        settings.setScrollGesturesEnabled(enabled);
    }

    @UniJSMethod
    public void setTiltGesturesEnabled(boolean enabled) {
        UiSettings settings = getUiSettings();
        if (settings == null) return;
        settings.setTiltGesturesEnabled(enabled);
    }

    @UniJSMethod
    public void setZoomControlsEnabled(boolean enabled) {
        UiSettings settings = getUiSettings();
        if (settings == null) return;
        settings.setZoomControlsEnabled(enabled);
    }

    @UniJSMethod
    public void setZoomGesturesEnabled(boolean enabled) {
        UiSettings settings = getUiSettings();
        if (settings == null) return;
        settings.setZoomGesturesEnabled(enabled);
    }

    @UniJSMethod
    public void setZoomPosition(int position) {
        UiSettings settings = getUiSettings();
        if (settings == null) return;
        settings.setZoomPosition(position);
    }
}
