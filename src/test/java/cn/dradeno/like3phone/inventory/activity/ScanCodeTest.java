package cn.dradeno.like3phone.inventory.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.widget.TextView;

import cn.dradeno.like3phone.inventory.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import zxing.camera.CameraManager;

@RunWith(RobolectricTestRunner.class)
public class ScanCodeTest {

    private static final String BINDING = "{\"id\":1,\"ip\":\"127.0.0.1\",\"name\":\"店\",\"cId\":\"c1\"}";

    /** NV21 frame of the camera's preview size with the QR code's modules as Y bytes 0/255. */
    private static byte[] frame(Camera.Size size) throws Exception {
        // A 300x300 module image with UTF-8 content, so the "店" name survives decoding.
        BitMatrix qr = new QRCodeWriter().encode(BINDING, BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 is width*height luminance bytes followed by a half-size interleaved chroma plane,
        // ×3/2 in all. A 640x480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 makes every chroma byte neutral and the background mid-grey.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                // The code is placed at x 170, y 90. The preview must be at least 470 wide and 390
                // high, or this index runs past the frame.
                nv21[(y + 90) * size.width + x + 170] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    @Test
    public void previewFrameWithTheBindingQrReachesHandleDecode() throws Exception {
        // the beep: the device's notification sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(200, 0));
        // setup() runs the activity through create, start and resume.
        ActivityController<ScanCodeActivity> controller = Robolectric.buildActivity(ScanCodeActivity.class).setup();
        ScanCodeActivity activity = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf(activity.surfaceView).getFakeSurfaceHolder();
        // The fake holder calls no callbacks itself; surfaceCreated is what makes the activity
        // open the camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera.getParameters().getPreviewSize()));
        // Decoding runs off the main thread, so this polls up to 200 × 25 ms = 5 s for the
        // resulting toast.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(BINDING, ReflectionHelpers.getField(activity, "scanContent"));
        // Robolectric's Wi-Fi address 0.0.0.0 is never on the master's subnet
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast_message);
        assertEquals(activity.getString(R.string.no_same_ip), toast.getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
        // Ends the activity so the camera and player are released before the next test.
        controller.pause().stop().destroy();
    }
}
