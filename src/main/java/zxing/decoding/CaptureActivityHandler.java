package zxing.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.dradeno.like3phone.inventory.activity.ScanBaseActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import zxing.camera.CameraManager;

/**
 * Runs on the main thread: asks the camera for preview frames, decodes them on a decode thread
 * and passes the first result to the activity.
 */
public class CaptureActivityHandler extends Handler
{

	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;

	private final ScanBaseActivity activity;

	private final MultiFormatReader reader = new MultiFormatReader();

	private final HandlerThread decodeThread;

	private final Handler decodeHandler;

	public CaptureActivityHandler(ScanBaseActivity activity,
			Collection<BarcodeFormat> decodeFormats, String characterSet)
	{
		// Bound to the main looper, so results reach the activity on the main thread whichever
		// thread builds this.
		super(Looper.getMainLooper());
		this.activity = activity;

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// With no formats given, only QR codes are looked for.
		hints.put(DecodeHintType.POSSIBLE_FORMATS,
				decodeFormats != null ? decodeFormats : EnumSet.of(BarcodeFormat.QR_CODE));
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);

		// Decoding runs on its own thread so the main thread keeps drawing the preview.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {

			@Override
			public void handleMessage(Message message)
			{
				if (message.what == DECODE) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				}
			}
		};

		// Asks for the first frame. Later frames are asked for only after a failed decode.
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
	}

	@Override
	public void handleMessage(Message message)
	{
		if (message.what == DECODE_SUCCEEDED) {
			// After a result no further frame is requested, so scanning stops here.
			activity.handleDecode((Result) message.obj, null);
		} else if (message.what == DECODE_FAILED) {
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		}
	}

	/** Decode thread: one NV21 frame, result back to the main thread. */
	private void decode(byte[] data, int width, int height)
	{
		// The whole frame is the crop area, not mirrored. Only the Y plane is read, e.g. the first
		// 307200 bytes of a 640x480 NV21 frame.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			// Sent through this handler, so it is handled on the main thread.
			obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
		} catch (ReaderException e) {
			obtainMessage(DECODE_FAILED).sendToTarget();
		} finally {
			// The same reader serves every frame, so it is reset after each attempt, whether it
			// succeeded or failed.
			reader.reset();
		}
	}

	/** Stops the decode thread and drops the messages still pending. */
	public void quitSynchronously()
	{
		// Joined before the removal, so a result posted by a decode still running is dropped too.
		decodeThread.quit();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// Keeps the interrupt visible to the caller.
			Thread.currentThread().interrupt();
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}
