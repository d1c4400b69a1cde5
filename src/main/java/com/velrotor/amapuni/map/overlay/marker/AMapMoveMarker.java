/*
 * Animates a map marker along a route on the main thread. setPoint, setPoints or setPathPoints
 * stop any run and turn the coordinates into a dense list of interpolated nodes spaced by
 * mStepDistance. startSmoothMove then posts this Runnable, which shows one node every 32 ms and
 * reposts itself until the list ends. Each frame can rotate the marker, grow a trail polyline,
 * redraw a line from a follow point to the marker and notify a listener when an input point is
 * reached.
 */
package com.velrotor.amapuni.map.overlay.marker;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class AMapMoveMarker implements Runnable {
  private static final int TIME_INTERVAL = 32;//移动间隔时间

  private Marker mMarker = null;
  /**
   * Step length in degrees, the unit calculateDistance returns; it persists across calls, so a
   * step set by one call stays in use until another call changes it.
   */
  private double mStepDistance = 0.00005;//移动距离，初始时根据移动时间换算
  private List<GDSportNode> mSportNodes = null;
  private Polyline mPolyline = null;
  private List<LatLng> mPolylinePoints = null;
  private Polyline mFollowPolyline = null;
  private LatLng mFollowPoint = null;
  private Handler mHandler = null;
  private int mCurrentIndex = 0;//当前移动位置

  public boolean enableRotate = true;//是否允许旋转
  public OnStepListener stepListener = null;

  public AMapMoveMarker(Marker marker) {
    mMarker = marker;
    mSportNodes = new ArrayList<>();
    mPolylinePoints = new ArrayList<>();
    mHandler = new Handler(Looper.getMainLooper());
  }

  public void setPolyline(Polyline polyline) {
    mPolyline = polyline;
  }

  public void setFollowPolyline(Polyline polyline) {
    mFollowPolyline = polyline;
  }

  public void setFollowPoint(LatLng point) {
    mFollowPoint = point;
    // Draws the follow line at once to the marker's current position, so it shows before moving;
    // run then moves its second end each frame.
    if (mFollowPolyline != null && mFollowPoint != null && mMarker != null) {
      List<LatLng> points = new ArrayList<>();
      points.add(mFollowPoint);
      points.add(mMarker.getPosition());
      mFollowPolyline.setPoints(points);
    }
  }

  /**
   * Unlike setPoints this keeps mPolylinePoints, so the trail keeps growing; a null marker or
   * point leaves any running move untouched.
   */
  public void setPoint(LatLng point, int duration) {
    List<LatLng> points = new ArrayList<>();
    if (mMarker != null && point != null) {
      points.add(mMarker.getPosition());
      points.add(point);
    }
    if (points.size() >= 2) {
      stopMove();
      mSportNodes.clear();
      mCurrentIndex = 0;
      calculateMovePoints(points, duration);
    }
  }

  public void setPoints(List<LatLng> points, int duration) {
    this.stopMove();
    this.mSportNodes.clear();
    this.mPolylinePoints.clear();
    this.mCurrentIndex = 0;
    if (points != null && points.size() >= 2) {
      calculateMovePoints(points, duration);
    }
  }

  public void setPathPoints(List<LatLng> points, int duration) {
    this.stopMove();
    this.mSportNodes.clear();
    this.mPolylinePoints.clear();
    this.mCurrentIndex = 0;
    if (points != null && points.size() >= 2) {
      // Here duration sets the step in millionths of a degree, e.g. 50 gives 0.00005; 0 or less
      // keeps the previous step, and passing -1 below stops calculateMovePoints from recomputing
      // it.
      if (duration > 0) {
        mStepDistance = duration / 1000000f;
      }
      calculateMovePoints(points, -1);
    }
  }

  public void startSmoothMove() {
    stopMove();
    mHandler.post(this);
  }

  public void stopMove() {
    mHandler.removeCallbacks(this);
  }

  /**
   * @param percent 移动到比例位置（0-100）
   */
  public void setMoveProgress(int percent) {
    if (mSportNodes.size() > 1) {
      int totalStep = mSportNodes.size() - 1;
      // Clamps percent to 0..100 and truncates, e.g. 11 nodes (totalStep 10) at 55% give index 5.
      mCurrentIndex = (int) (Math.max(Math.min(percent, 100), 0) / 100f * totalStep);
    } else {
      mCurrentIndex = 0;
    }
    // Rebuilds the trail up to the node before the index, since the next run appends that node
    // itself; the marker does not move until run is posted.
    mPolylinePoints.clear();
    for (int i = 0; i < mCurrentIndex; i++) {
      mPolylinePoints.add(mSportNodes.get(i).latLng);
    }
  }

  @Override
  public void run() {
    if (mCurrentIndex < mSportNodes.size()) {
      GDSportNode node = mSportNodes.get(mCurrentIndex);
      mMarker.setPosition(node.latLng);
      if (enableRotate) {
        mMarker.setRotateAngle(node.rotate);
      }
      if (mPolyline != null) {
        mPolylinePoints.add(node.latLng);
        if (mPolylinePoints.size() >= 2) {
          mPolyline.setPoints(mPolylinePoints);//绘制运动轨迹
        }
      }
      if (mFollowPolyline != null && mFollowPoint != null) {
        List<LatLng> followPoints = new ArrayList<>();
        followPoints.add(mFollowPoint);
        followPoints.add(node.latLng);
        mFollowPolyline.setPoints(followPoints);
      }
      // Only nodes standing for an input point carry an index, and the start (index 0) is never
      // reported.
      if (node.index > 0 && stepListener != null) {
        stepListener.onMoveMarkerStep(mMarker, node.index);
      }
      mCurrentIndex++;//移动到下一个位置
      mHandler.postDelayed(this, TIME_INTERVAL);
    } else {
      mHandler.removeCallbacks(this);
    }
  }

  /**
   * 计算两坐标之间的距离
   *
   * @param latLng1 坐标点1
   * @param latLng2 坐标点2
   */
  private double calculateDistance(LatLng latLng1, LatLng latLng2) {
    if (latLng1 == null || latLng2 == null) {
      return 0;
    }
    double a = latLng1.latitude - latLng2.latitude;
    double b = latLng1.longitude - latLng2.longitude;

    // Flat Euclidean distance in degrees, not metres. It only needs to match the unit of
    // mStepDistance.
    return Math.sqrt(a*a + b*b);
  }

  private void calculateMovePoints(List<LatLng> points, int duration) {
    List<GDSportNode> tempPoints = new ArrayList<>();
    double totalDistance = 0;
    // Builds one node per input point with the heading and distance to the next; the last point
    // reuses the previous heading with zero distance.
    for (int i = 0; i < points.size() - 1; i++) {
      LatLng p1 = points.get(i);
      LatLng p2 = points.get(i + 1);
      float rotate = (float)getAngle(p1, p2);
      float distance = (float)calculateDistance(p1, p2);
      totalDistance += distance;
      tempPoints.add(new GDSportNode(p1, rotate, distance));
      if (i == points.size() - 2) {
        tempPoints.add(new GDSportNode(p2, rotate));//追加最后一个点
      }
    }
    // If all points coincide the total is 0, no nodes are built and run does nothing.
    if (totalDistance > 0 && tempPoints.size() > 0) {
      if (duration > 0) {
        // duration is in seconds and the divisor is the frame count rounded up, e.g. 2 s gives
        // (1999 / 32) + 1 = 63 frames, each covering a 63rd of the distance.
        mStepDistance = totalDistance / ((((duration * 1000) - 1) / TIME_INTERVAL) + 1);
      }
      calculateMoveNodes(tempPoints);
    }
  }

  private void calculateMoveNodes(List<GDSportNode> tempPoints) {
    for (int i = 0; i < tempPoints.size() - 1; i++) {
      GDSportNode node1 = tempPoints.get(i);
      GDSportNode node2 = tempPoints.get(i + 1);
      //每两点之间间隔距离获取坐标点
      int count = (int)Math.ceil(node1.distance / mStepDistance);
      double latitudeStep = (node2.latLng.latitude - node1.latLng.latitude) / count;
      double longitudeStep = (node2.latLng.longitude - node1.latLng.longitude) / count;
      for (int j = 0; j < count; j++) {
        LatLng point = new LatLng(node1.latLng.latitude + latitudeStep * j, node1.latLng.longitude + longitudeStep * j);
        GDSportNode sportNode = new GDSportNode(point, node1.rotate);
        if (j == 0) {
          sportNode.index = i;//标识原始point位置
        }
        mSportNodes.add(sportNode);
      }
      if (i == tempPoints.size() - 2) {
        //追加最后一个点
        node2.index = i + 1;
        mSportNodes.add(node2);
      }
    }
  }

  /**
   * 根据点获取图标转的角度
   */
  private double getAngle(LatLng begin, LatLng end) {
    // Headings run north 0, east -90, west 90, south 180, e.g. north-east gives 45 - 90 = -45.
    double slope = getSlope(begin, end);
    if (slope == Double.MAX_VALUE) {
      if (end.latitude > begin.latitude) {
        return 0;
      } else {
        return 180;
      }
    }
    if (slope == 0) {
      if (end.longitude > begin.longitude) {
        return -90;
      } else {
        return 90;
      }
    }
    float deltaAngle = 0;
    // The product has the sign of the longitude change, so negative means westward, which atan
    // alone cannot tell; south-west gives 45 + 180 - 90 = 135.
    if ((end.latitude - begin.latitude) * slope < 0) {
      deltaAngle = 180;
    }
    double radian = Math.atan(slope);
    return 180 * (radian / Math.PI) + deltaAngle - 90;
  }

  /**
   * 根据点获取斜率
   */
  private double getSlope(LatLng begin, LatLng end) {
    if (end.longitude == begin.longitude) {
      return Double.MAX_VALUE;
    } else {
      return (end.latitude - begin.latitude) / (end.longitude - begin.longitude);
    }
  }

  public interface OnStepListener {
    void onMoveMarkerStep(Marker marker, int index);
  }

  /**
   * 平滑移动的轨迹节点
   */
  static class GDSportNode {
    public LatLng latLng = null;
    public float rotate = 0;
    public float distance = 0;//距离下一个点的距离
    public int index = -1;//对应原点的index，-1表示为计算的流动点

    public GDSportNode() {
    }

    public GDSportNode(LatLng latLng, float rotate) {
      this.latLng = latLng;
      this.rotate = rotate;
    }

    public GDSportNode(LatLng latLng, float rotate, float distance) {
      this.latLng = latLng;
      this.rotate = rotate;
      this.distance = distance;
    }
  }
}
