package com.jalvirex.mobile.account_pa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.jalvirex.mobile.account_pa.activity.MainActivity;
import com.jalvirex.mobile.account_pa.utils.CommonUtil;
import com.jalvirex.mobile.account_pa.views.KHWebView;
import com.pingan.core.happy.AppGlobal;
import com.pingan.core.happy.PAHappy;
import com.pingan.core.happy.db.FinanceDBController;
import com.solvator.app.sdk.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared steps of the tests: the stub server, the app's singletons, waiting for the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stub server, mounts the SD card and clears what the app keeps in static fields between starts. */
    public static void freshApp() throws Exception {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CommonUtil.dialog = null;
        for (Class<?> c : new Class<?>[]{PAHappy.class, AppGlobal.class, FinanceDBController.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, as the app's threads post to it. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the app's background work finish when there is nothing to wait for. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static KHWebView webView(Activity activity) {
        return (KHWebView) ((ViewGroup) activity.findViewById(R.id.mainLayout)).getChildAt(0);
    }

    public static ShadowWebView web(Activity activity) {
        return shadowOf(webView(activity));
    }

    /** Starts MainActivity with the given intent and waits until its WebView has loaded a URL. */
    public static MainActivity startMain(Intent intent) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        await(() -> web(main).getLastLoadedUrl() != null);
        return main;
    }
}
