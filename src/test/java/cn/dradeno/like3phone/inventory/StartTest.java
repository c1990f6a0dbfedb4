package cn.dradeno.like3phone.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import cn.dradeno.like3phone.inventory.activity.BindActivity;
import cn.dradeno.like3phone.inventory.application.SoftApplication;

import device.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app started as Android starts it, through the start command's own start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        JobFixture.tearDown();
    }

    @Test
    public void withoutBindingShowsBindButton() {
        // Started without a stored binding, so the launcher stays on the bind screen.
        Activity screen = AppStart.start(false);
        // The manifest's application class has to be in place.
        assertTrue(RuntimeEnvironment.getApplication() instanceof SoftApplication);
        assertTrue(screen instanceof BindActivity);
        assertTrue(screen.findViewById(R.id.binding_user).isShown());
    }

    @Test
    public void withBindingOpensLogin() {
        JobFixture.startMaster(1);
        Activity screen = AppStart.start(true);
        // The shop name shown comes from the stored binding.
        assertEquals(JobFixture.SHOP_NAME, ((TextView) screen.findViewById(R.id.shop_name)).getText().toString());
    }
}
