package zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the activity after five minutes without activity.
 */
public class InactivityTimer
{

	/**
	 * 5 * 60 * 1000 = 300000 ms.
	 */
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable finishTask;

	public InactivityTimer(final Activity activity)
	{
		finishTask = new Runnable() {

			@Override
			public void run()
			{
				activity.finish();
			}
		};
		// The countdown starts as soon as the timer is built.
		onActivity();
	}

	/** Restarts the countdown. */
	public void onActivity()
	{
		// Removed first so that only one finish is ever pending.
		handler.removeCallbacks(finishTask);
		handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
	}

	public void shutdown()
	{
		handler.removeCallbacks(finishTask);
	}
}
