package cn.dradeno.like3phone.inventory.application;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Process;

import cn.dradeno.like3phone.inventory.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    @Test
    public void exitAppFinishesEveryOpenActivityAndKillsTheProcess() {
        Activity first = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Activity second = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // exitApp finishes every open activity, not only the one passed in, then kills the
        // process.
        AppManager.getInstance().exitApp(second);
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
