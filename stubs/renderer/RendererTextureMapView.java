/*
 * Stand-in for the AMap SDK's native renderer, which cannot run here: a TextureMapView that
 * answers getMapScreenShot by drawing the view into a bitmap, as the SDK does, and runs a timed
 * camera animation (it ends on the target camera, or is cancelled by stopAnimation or the next
 * animation); every other call goes to the real SDK.
 */
package renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.TextureMapView;
import com.autonavi.amap.mapcore.interfaces.IAMap;
import com.autonavi.amap.mapcore.interfaces.IMapFragmentDelegate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class RendererTextureMapView extends TextureMapView {

    /** The SDK's status for a screenshot of a fully drawn map. */
    private static final int SCREENSHOT_COMPLETE = 1;

    private IMapFragmentDelegate mDelegate = null;
    private IAMap mMap = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AMap.CancelableCallback mAnimationCallback = null;
    private Runnable mAnimation = null;

    public RendererTextureMapView(Context context) {
        super(context);
    }

    @Override
    protected IMapFragmentDelegate getMapFragmentDelegate() {
        if (mDelegate == null) {
            final IMapFragmentDelegate real = super.getMapFragmentDelegate();
            mDelegate = proxy(IMapFragmentDelegate.class, real, new InvocationHandler() {
                @Override
                public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("getMap")) {
                        IAMap map = (IAMap) call(real, method, args);
                        return map == null ? null : wrap(map);
                    }
                    return call(real, method, args);
                }
            });
        }
        return mDelegate;
    }

    private IAMap wrap(final IAMap real) {
        if (mMap == null) {
            mMap = proxy(IAMap.class, real, new InvocationHandler() {
                @Override
                public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("getMapScreenShot")) {
                        screenShot((AMap.OnMapScreenShotListener) args[0]);
                        return null;
                    }
                    if (method.getName().equals("animateCameraWithDurationAndCallback")
                            && args[0] instanceof CameraUpdate) {
                        animate(real, (CameraUpdate) args[0], (Long) args[1], (AMap.CancelableCallback) args[2]);
                        return null;
                    }
                    if (method.getName().equals("stopAnimation")) {
                        cancelAnimation();
                    }
                    return call(real, method, args);
                }
            });
        }
        return mMap;
    }

    private void animate(final IAMap real, final CameraUpdate update, long duration,
                         final AMap.CancelableCallback callback) {
        cancelAnimation();
        mAnimationCallback = callback;
        mAnimation = new Runnable() {
            @Override
            public void run() {
                mAnimation = null;
                mAnimationCallback = null;
                try {
                    real.moveCamera(update);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
        // The camera stays still for the whole duration and jumps to the target only when this
        // delayed runnable runs, whereas the SDK moves it gradually across the duration.
        mHandler.postDelayed(mAnimation, duration);
    }

    private void cancelAnimation() {
        if (mAnimation != null) {
            mHandler.removeCallbacks(mAnimation);
            mAnimation = null;
            if (mAnimationCallback != null) {
                mAnimationCallback.onCancel();
            }
            mAnimationCallback = null;
        }
    }

    private void screenShot(final AMap.OnMapScreenShotListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
                        Bitmap.Config.ARGB_8888);
                draw(new Canvas(bitmap));
                if (listener != null) {
                    listener.onMapScreenShot(bitmap);
                    listener.onMapScreenShot(bitmap, SCREENSHOT_COMPLETE);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, T real, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
