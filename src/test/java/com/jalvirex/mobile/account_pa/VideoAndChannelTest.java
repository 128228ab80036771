/*
 * Tests the video witness session and the channel check. For video, the page's startVideo bridge
 * call makes MainActivity request VideoActivityNew for a result. The test builds that screen
 * itself, steps the main looper clock through the screen's timers, and hands the result back to
 * MainActivity; it then reads the script and dialog that follow. The channel tests call
 * PAKHVideoSdk directly and wait for its callback while the stub server answers or is stopped.
 */
package com.jalvirex.mobile.account_pa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalvirex.mobile.account_pa.activity.MainActivity;
import com.pingan.paphone.GlobalConstants;
import com.pingan.paphone.VideoActivityNew;
import com.solvator.app.sdk.R;
import com.solvator.video.sdk.PAKHVideoSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** Jobs 10 and 16: the video witness session and the channel check. */
@RunWith(RobolectricTestRunner.class)
public class VideoAndChannelTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The page starts the video; the engine's screen is created from MainActivity's request. */
    private ShadowActivity.IntentForResult startVideo(MainActivity main) {
        // User_id u9 comes back both in the screen's extras and in the final script.
        BridgeAndWebScreensTest.bridge(main).startVideo("{\"user_id\":\"u9\",\"CK_Key\":\"ck\",\"background-color\":\"ff0000\"}");
        // The page is told connect_success as soon as the bridge call returns, before the screen
        // runs.
        assertTrue(TestSupport.web(main).getLastEvaluatedJavascript().contains("connect_success"));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VideoActivityNew.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    /**
     * Advances the main looper's clock by millis and runs each task that falls due, such as the
     * video screen's postDelayed timers.
     */
    private static void passes(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void videoSessionEndsOnThePage() throws Exception {
        // One camera, so the video screen does not end with its no-camera error.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity main = TestSupport.startMain(LaunchTest.kaihu("kh"));
        ShadowActivity.IntentForResult request = startVideo(main);
        assertEquals("u9", request.intent.getStringExtra("userId"));
        assertEquals("kh", request.intent.getStringExtra("ownerId"));
        assertEquals(GlobalConstants.serverPathLocal_FAT,
                new JSONObject(request.intent.getStringExtra("configJsonString")).getString("saveVideoflowSNURL"));

        VideoActivityNew video = Robolectric.buildActivity(VideoActivityNew.class, request.intent).setup().get();
        View loading = video.findViewById(R.id.trade_paaccount_dialog);
        TextView tip = video.findViewById(R.id.trade_paaccount_tip_title);
        // The queue starts at 1000 ms and the video at 3000 ms; at 200 ms neither has run, so
        // loading still shows.
        passes(200);
        assertEquals(View.VISIBLE, loading.getVisibility());
        passes(1000);
        // 200 + 1000 = 1200 ms, past the queue start; the next step reaches 3200 ms, past the
        // video start, which hides loading.
        assertEquals("排队中", tip.getText().toString());
        passes(2000);
        assertEquals(View.GONE, loading.getVisibility());

        // Back after the video has started ends with state video_end.
        video.onBackPressed();
        // Robolectric does not route the result, so it is delivered to MainActivity by hand with
        // the request's Intent.
        shadowOf(main).receiveResult(request.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        String js = TestSupport.web(main).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("listenVideoState(") && js.contains("video_end") && js.contains("u9"));
        assertTrue(BridgeAndWebScreensTest.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "视频见证已结束") != null);

        // leaving the queue: the engine's message is not plain text, the alert takes the app's own
        request = startVideo(main);
        video = Robolectric.buildActivity(VideoActivityNew.class, request.intent).setup().get();
        // At 1000 ms only the queue has started, so back gives queue_abandon instead of video_end.
        passes(1000);
        video.onBackPressed();
        shadowOf(main).receiveResult(request.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        assertTrue(TestSupport.web(main).getLastEvaluatedJavascript().contains("queue_abandon"));
        assertTrue(BridgeAndWebScreensTest.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "坐席繁忙，请稍后再试") != null);
    }

    @Test
    public void videoEngineFailureShowsThePermissionDialog() throws Exception {
        // No cameras, so the screen ends inside onCreate and is already finishing once setup
        // returns.
        ShadowCamera.clearCameraInfo();
        MainActivity main = TestSupport.startMain(LaunchTest.kaihu("kh"));
        ShadowActivity.IntentForResult request = startVideo(main);
        VideoActivityNew video = Robolectric.buildActivity(VideoActivityNew.class, request.intent).setup().get();
        assertTrue(video.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        assertEquals("无法获取摄像头、录音权限。", BridgeAndWebScreensTest.dialogText(R.id.tv_pakh_permisison));
    }

    /** Runs a channel check and waits for its answer. */
    private static String check(String channelId) throws InterruptedException {
        // An AtomicReference makes an answer set from any thread visible to the polling await.
        AtomicReference<String> answer = new AtomicReference<>();
        PAKHVideoSdk.checkChannel(RuntimeEnvironment.getApplication(), GlobalConstants.OPENACC_APP_ID, "u1", channelId,
                new String[]{channelId, "jykh"}, "com.jalvirex.mobile.account_pa", new PAKHVideoSdk.CheckChannelCallback() {
                    @Override
                    public void checkPassed() {
                        answer.set("passed");
                    }

                    @Override
                    public void checkFailed() {
                        answer.set("failed");
                    }
                });
        TestSupport.await(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void channelCheckPassesAKnownChannelThenAnswersFromTheCache() throws Exception {
        PAKHVideoSdk.setEnv(PAKHVideoSdk.FAT);
        assertEquals("passed", check("kh"));
        // With the server stopped kh still passes, so the earlier answer is reused; ljskh, never
        // checked before, fails.
        StubServer.stop();
        assertEquals("passed", check("kh"));
        assertEquals("failed", check("ljskh"));
    }

    @Test
    public void channelCheckFailsAnUnknownChannelOrABadSign() throws Exception {
        PAKHVideoSdk.setEnv(PAKHVideoSdk.FAT);
        assertEquals("failed", check("ljskh"));
        // A wrong secret fails the check even for the known channel kh.
        GlobalConstants.OPENACC_APP_SECRET = "wrong";
        assertEquals("failed", check("kh"));
        assertEquals("5.0.4", PAKHVideoSdk.getSDKVersion(app));
    }

    @Test
    public void openVideoWithoutOwnerNeedsAChannelCheckFirst() throws Exception {
        Field passed = PAKHVideoSdk.class.getDeclaredField("isChannelPassed");
        passed.setAccessible(true);
        // Forcing the static false makes openVideo behave as if no check had run, whatever earlier
        // tests did.
        passed.set(null, false);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Layout is the extra that VideoActivityNew hands to setContentView.
        Intent intent = new Intent().putExtra("layout", R.layout.activity_video_custom);
        PAKHVideoSdk.openVideo(host, intent, 0);
        assertEquals("开启视频之前请先调用鉴权接口", ShadowToast.getTextOfLatestToast());

        PAKHVideoSdk.setEnv(PAKHVideoSdk.FAT);
        AtomicReference<Boolean> answer = new AtomicReference<>();
        // Owner nochannel with user u2 passes the check, and openVideo afterwards starts the
        // screen with those ids.
        PAKHVideoSdk.checkChannelX(app, "nochannel", "u2", new PAKHVideoSdk.CheckChannelCallback() {
            @Override
            public void checkPassed() {
                answer.set(true);
            }

            @Override
            public void checkFailed() {
                answer.set(false);
            }
        });
        TestSupport.await(() -> answer.get() != null);
        assertTrue(answer.get());
        PAKHVideoSdk.openVideo(host, intent, 0);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals("nochannel", started.getStringExtra("ownerId"));
        assertEquals("u2", started.getStringExtra("userId"));
    }
}
