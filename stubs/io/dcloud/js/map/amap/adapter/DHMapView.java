/*
 * Stand-in for uni-app's map view of a page's <map> element: a map view tagged with the id of
 * the page that holds it.
 */
package io.dcloud.js.map.amap.adapter;

import android.content.Context;

import renderer.RendererTextureMapView;

public class DHMapView extends RendererTextureMapView {

    private final String mPageId;

    public DHMapView(Context context, String pageId) {
        super(context);
        mPageId = pageId;
    }

    public String getPageId() {
        return mPageId;
    }
}
