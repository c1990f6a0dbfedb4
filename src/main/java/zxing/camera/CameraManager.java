package zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Singleton over the device camera: opens it onto the preview surface and hands preview frames
 * (NV21) to a decode handler.
 */
public class CameraManager
{

	private static CameraManager cameraManager;

	private Camera camera;

	/**
	 * Creates the instance only on the first call and later calls keep it. context is not used.
	 * get() returns null until this has run.
	 */
	public static void init(Context context)
	{
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get()
	{
		return cameraManager;
	}

	/** Opens the camera and starts the preview on the given surface. */
	public void openDriver(SurfaceHolder holder) throws IOException
	{
		// Does nothing while a camera is open, so a second call keeps the first surface.
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
	}

	/** Stops the preview and releases the camera; does nothing when it is not open. */
	public void closeDriver()
	{
		if (camera != null) {
			// The callback is cleared before the stop and release, so no frame is handed on from a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Asks for the next preview frame; it is sent to handler as message what with arg1 = width,
	 * arg2 = height and obj = the NV21 data.
	 */
	public void requestPreviewFrame(final Handler handler, final int what)
	{
		if (camera != null) {
			// Read when the frame is asked for, so the message carries the preview size of that
			// moment.
			final Camera.Size size = camera.getParameters().getPreviewSize();
			// One shot: each call delivers a single frame, and the next one must be asked for
			// again.
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {

				@Override
				public void onPreviewFrame(byte[] data, Camera camera)
				{
					handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
				}
			});
		}
	}
}
