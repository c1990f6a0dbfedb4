// Stands in for the handheld device/host: starts the app as Android starts it, on Robolectric (the
// SoftApplication named in the manifest, then the launcher activity), on a device set up as a handheld
// on the shop's Wi-Fi (an address on the master's subnet). It prints the texts the screen shows and
// writes a PNG of the screen to target/start/screen.png. It talks to a master stand-in already running;
// with -Dstart.bound=true a binding to it is stored first, and BindActivity goes on to LoginActivity.
package device;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradeno.like3phone.inventory.JobFixture;
import cn.dradeno.like3phone.inventory.activity.BindActivity;
import cn.dradeno.like3phone.inventory.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        Activity screen = start(Boolean.getBoolean("start.bound"));
        System.out.println(screen.getClass().getSimpleName() + ": " + String.join(" | ", texts(screen.getWindow().getDecorView(), new ArrayList<>())));
        File png = new File("target/start/screen.png");
        png.getParentFile().mkdirs();
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    @After
    public void tearDown() {
        JobFixture.tearDown();
    }

    /** The device set up, the binding stored when bound, the launcher started; returns the screen it leads to. */
    public static Activity start(boolean bound) {
        JobFixture.setUpDevice();
        if (bound) {
            JobFixture.storeBinding();
        }
        BindActivity bind = JobFixture.launch();
        Activity screen = bound ? JobFixture.next(bind, LoginActivity.class) : bind;
        ShadowLooper.shadowMainLooper().idle();
        return screen;
    }

    /** The texts of the shown TextViews (EditTexts: their hint while empty), in view-tree order. */
    static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
