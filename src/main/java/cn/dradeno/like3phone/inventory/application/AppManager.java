package cn.dradeno.like3phone.inventory.application;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Keeps the stack of open activities so the app can close them all and exit.
 */
public class AppManager
{

	private static final AppManager instance = new AppManager();

	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager()
	{
	}

	public static AppManager getInstance()
	{
		return instance;
	}

	public synchronized void addActivity(Activity activity)
	{
		activityStack.add(activity);
	}

	public synchronized void removeActivity(Activity activity)
	{
		activityStack.remove(activity);
	}

	public void finishAllActivities()
	{
		List<Activity> activities;
		// Copied and cleared under the lock, then finished outside it, so removeActivity calls
		// from onDestroy don't change the list being walked.
		synchronized (this) {
			activities = new ArrayList<Activity>(activityStack);
			activityStack.clear();
		}
		for (Activity activity : activities) {
			// Activities that are already finishing are left alone.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * Closes every activity, then kills this process; System.exit is not used.
	 */
	public void exitApp(Context context)
	{
		finishAllActivities();
		Process.killProcess(Process.myPid());
	}
}
