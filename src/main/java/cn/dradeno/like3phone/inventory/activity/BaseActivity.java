package cn.dradeno.like3phone.inventory.activity;

import android.app.Activity;
import android.os.Bundle;

import cn.dradeno.like3phone.inventory.application.AppManager;

/**
 * Registers every screen with AppManager while it lives.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added after super.onCreate and removed before super.onDestroy, so AppManager holds the
        // activity only between these calls.
        AppManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
