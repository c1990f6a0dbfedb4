/*
 * Base screen for barcode scanning: subclasses supply a layout holding the camera surface and
 * viewfinder views, and this class ties the camera to the activity lifecycle and gives beep and
 * vibration feedback on each decode. onResume opens the camera at once if the preview surface
 * already exists; otherwise it registers for surface callbacks and surfaceCreated opens it.
 * onPause stops the capture handler, closes the camera and unregisters. The capture handler built
 * in initCamera reaches back through getHandler, drawViewfinder and handleDecode, and hasSurface
 * records whether the surface is live between these callbacks.
 */
package cn.dradeno.like3phone.inventory.activity;

import android.app.Service;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import cn.dradeno.like3phone.inventory.R;

import com.google.zxing.Result;

import java.io.IOException;

import zxing.camera.CameraManager;
import zxing.decoding.CaptureActivityHandler;
import zxing.decoding.InactivityTimer;
import zxing.view.ViewfinderView;

public abstract class ScanBaseActivity extends BaseActivity
		implements
			SurfaceHolder.Callback
{

	/** 是否有预览 */
	protected boolean hasSurface;

	/** 解码成功时是否播放提示音 */
	protected boolean playBeep = true;

	/** 是否启动震动 */
	protected boolean vibrate = true;

	protected CameraManager cameraManager;

	/**
	 * Created in initCamera only when null and set to null in onPause, so getHandler returns null
	 * while the camera is closed.
	 */
	protected CaptureActivityHandler captureHandler;

	protected InactivityTimer inactivityTimer;

	protected SurfaceView surfaceView;

	protected ViewfinderView viewfinderView;

	/**
	 * Built in onResume only while playBeep is set; it stays null if preparing the notification
	 * sound fails.
	 */
	protected MediaPlayer mediaPlayer;

	/** 获取布局id */
	public abstract int getLayoutId();

	/**
	 * handle decode result
	 * 
	 * @param obj
	 *            decode result object
	 * @param barcode
	 *            bitmap used in decoding
	 */
	public void handleDecode(Result obj, Bitmap barcode)
	{
		// The result and bitmap are not used here; this only restarts the inactivity timer and
		// gives beep and vibration feedback.
		inactivityTimer.onActivity();
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			// 200 is the vibration length in milliseconds.
			Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
			vibrator.vibrate(200);
		}
	}

	/** draw view finder */
	public void drawViewfinder()
	{
		viewfinderView.drawViewfinder();
	}

	public Handler getHandler()
	{
		return captureHandler;
	}

	public ViewfinderView getViewfinderView()
	{
		return viewfinderView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(getLayoutId());

		// init waiting timer
		inactivityTimer = new InactivityTimer(this);

		surfaceView = (SurfaceView) findViewById(R.id.camera_surface_view);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

		// Reset so that onResume waits for surfaceCreated instead of opening the camera on a
		// surface that does not exist yet.
		hasSurface = false;

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{}

	@Override
	protected void onPause()
	{
		// The handler is stopped and dropped before the driver closes, so initCamera builds a
		// fresh one on the next resume.
		if (captureHandler != null) {
			captureHandler.quitSynchronously();
			captureHandler = null;
		}

		cameraManager.closeDriver();
		// If the surface never appeared, the callback added in onResume is removed; otherwise it
		// stays registered so surfaceDestroyed still arrives.
		if (!hasSurface) {
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The camera manager is a process-wide singleton, initialised on every resume before its
		// driver is opened.
		CameraManager.init(getApplication());
		cameraManager = CameraManager.get();
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
		}

		AudioManager audioService = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		// playBeep is only cleared here and never set back, so a silent or vibrate ringer at any
		// resume turns the beep off for this instance.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}

		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp)
				{
					// Rewinds after each play so the next decode starts the sound from the
					// beginning.
					mediaPlayer.seekTo(0);
				}
			});
			// The beep is the system's notification sound; without one the scan stays silent.
			try {
				mediaPlayer.setDataSource(this, Settings.System.DEFAULT_NOTIFICATION_URI);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

	}
	@Override
	protected void onDestroy()
	{
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// While the flag is set, another surfaceCreated does nothing, so the driver is not opened
		// twice for one surface.
		if (!hasSurface) {
			initCamera(holder);
			hasSurface = true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Clearing the flag makes the next onResume wait for surfaceCreated before opening the
		// camera.
		hasSurface = false;
	}

	/** Initialize camera. */
	private void initCamera(SurfaceHolder surfaceHolder)
	{
		try {
			cameraManager.openDriver(surfaceHolder);
			if (captureHandler == null) {
				// Reached only after openDriver succeeds, so a failure there leaves captureHandler
				// null.
				captureHandler = new CaptureActivityHandler(this, null, "UTF-8");
			}
		} catch (IOException e) {
			onCameraError();
		} catch (RuntimeException e) {
			onCameraError();
		}
	}

	private void onCameraError()
	{
		// camera errors are currently ignored
	}
}
