/*
 * Stand-in for the AMap SDK's native renderer, which cannot run here: a TextureMapView that
 * answers getMapScreenShot by drawing the view into a bitmap, as the SDK does, and passes every
 * other call to the real SDK.
 */
package renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMap;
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
                    return call(real, method, args);
                }
            });
        }
        return mMap;
    }

    private void screenShot(final AMap.OnMapScreenShotListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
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
