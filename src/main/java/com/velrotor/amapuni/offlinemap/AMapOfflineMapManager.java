/*
 * Wraps one lazily created AMap OfflineMapManager in a process-wide singleton and forwards its
 * events to the uni-app side. initOfflineMap creates the manager with this object as download and
 * loaded listener, and destroyOfflineMap releases it so a later init builds a new one. Each event
 * becomes a {type, data} map sent both to the keep-alive JS callback and as the global event
 * onOfflineMapEvent.
 */
package com.velrotor.amapuni.offlinemap;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.offlinemap.OfflineMapManager;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

public class AMapOfflineMapManager implements
    OfflineMapManager.OfflineMapDownloadListener, OfflineMapManager.OfflineLoadedListener {
  private static AMapOfflineMapManager instance = null;

  private OfflineMapManager mOfflineMapManager = null;
  private UniJSCallback mOfflineMapCallback = null;
  private AbsSDKInstance mUniSDKInstance = null;

  private AMapOfflineMapManager() {
  }

  public static AMapOfflineMapManager getInstance() {
    // Double-checked creation so callers share one instance and its listener state.
    if (instance == null) {
      synchronized (AMapOfflineMapManager.class) {
        if (instance == null) {
          instance = new AMapOfflineMapManager();
        }
      }
    }
    return instance;
  }

  public void initOfflineMap(AbsSDKInstance instance) {
    mUniSDKInstance = instance;
    // The manager is created only once; later calls just replace the SDK instance used for global
    // events. If construction throws, the error is printed and getOfflineMapManager keeps
    // returning null.
    if (mOfflineMapManager == null && instance != null) {
      try {
        mOfflineMapManager = new OfflineMapManager(mUniSDKInstance.getContext(), this);
        mOfflineMapManager.setOnOfflineLoadedListener(this);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void destroyOfflineMap() {
    if (mOfflineMapManager != null) {
      mOfflineMapManager.destroy();
      mOfflineMapManager = null;
    }
    mUniSDKInstance = null;
    mOfflineMapCallback = null;
  }

  public void setOfflineMapCallback(UniJSCallback callback) {
    mOfflineMapCallback = callback;
  }

  public OfflineMapManager getOfflineMapManager() {
    return mOfflineMapManager;
  }

  /**
   * Either target may be null, in which case that delivery is skipped; invokeAndKeepAlive lets the
   * same callback receive every later event.
   */
  private void onKeepAliveCallback(String type, Object data) {
    Map<String, Object> result = new HashMap<>();
    result.put("type", type);
    result.put("data", data);
    if (mOfflineMapCallback != null) {
      mOfflineMapCallback.invokeAndKeepAlive(result);
    }
    if (mUniSDKInstance != null) {
      mUniSDKInstance.fireGlobalEventCallback("onOfflineMapEvent", result);
    }
  }

  @Override
  public void onDownload(int status, int completeCode, String name) {
    //status：下载状态
    //completeCode：下载进度码
    //name：下载的地址
    JSONObject data = new JSONObject();
    data.put("status", status);
    data.put("completeCode", completeCode);
    data.put("name", name);
    onKeepAliveCallback("onDownload", data);
  }

  @Override
  public void onCheckUpdate(boolean hasNew, String name) {
    //hasNew：地图更新状态
    //name：省和城市
    JSONObject data = new JSONObject();
    data.put("hasNew", hasNew);
    data.put("name", name);
    onKeepAliveCallback("onCheckUpdate", data);
  }

  @Override
  public void onRemove(boolean success, String name, String describe) {
    //success：是否删除成功的状态
    //name：省和城市
    //describe：删除状态的描述
    JSONObject data = new JSONObject();
    data.put("success", success);
    data.put("name", name);
    data.put("describe", describe);
    onKeepAliveCallback("onRemove", data);
  }

  @Override
  public void onVerifyComplete() {
    //验证完成回调函数
    onKeepAliveCallback("onVerifyComplete", null);
  }
}
