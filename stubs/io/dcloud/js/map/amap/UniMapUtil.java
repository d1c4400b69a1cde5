/*
 * Stand-in for uni-app's lookup of a page's <map> view in the view tree.
 */
package io.dcloud.js.map.amap;

import android.view.View;
import android.view.ViewGroup;

import io.dcloud.js.map.amap.adapter.DHMapView;

public class UniMapUtil {

    public static DHMapView findMapView(View view, String pageId) {
        if (view instanceof DHMapView) {
            DHMapView mapView = (DHMapView) view;
            return mapView.getPageId().equals(pageId) ? mapView : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                DHMapView found = findMapView(group.getChildAt(index), pageId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
