package android.support.v4.c;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

/**
 * Every method takes the effect as Object and casts it to EdgeEffect; passing anything else fails
 * with ClassCastException.
 */
class b_2 {

    public static Object a(Context context) {
        return  new EdgeEffect(context);
    }

    public static void a (Object edgeEffect, int width, int height) {
        ((EdgeEffect) edgeEffect).setSize(width, height);
    }

    public static boolean a(Object edgeEffect) {
        return ((EdgeEffect) edgeEffect).isFinished();
    }

    public static void b(Object edgeEffect) {
        ((EdgeEffect) edgeEffect).finish();
    }

    /**
     * The pull distance is forwarded as given, and the result is true on every call regardless of
     * what the effect does with it.
     */
    public static boolean a(Object edgeEffect, float deltaDistance) {
        ((EdgeEffect) edgeEffect).onPull(deltaDistance);
        return true;
    }

    /**
     * Releases the pull and reports whether the animation has already finished, so the caller can
     * skip a redraw.
     */
    public static boolean c(Object edgeEffect) {
        EdgeEffect effect = (EdgeEffect) edgeEffect;
        effect.onRelease();
        return effect.isFinished();
    }

    public static boolean a(Object edgeEffect, Canvas canvas) {
        return ((EdgeEffect) edgeEffect).draw(canvas);
    }
}
