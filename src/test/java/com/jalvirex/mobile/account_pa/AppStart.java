package com.jalvirex.mobile.account_pa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvirex.mobile.account_pa.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: the stub server, then SplashActivity as the launcher starts it; prints the
 * activity then shown and the URL its WebView loaded. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.freshApp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = TestSupport.startMain(next);
        System.out.println("Activity: " + main.getClass().getName());
        System.out.println("URL: " + TestSupport.web(main).getLastLoadedUrl());
    }
}
