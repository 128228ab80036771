/*
 * Drives the ID-photo flows end to end under Robolectric. A bridge call made as the page would
 * make it opens a camera or album screen, and the test plays the camera or the picker. The upload
 * screen previews the photo and sends it to StubServer, and MainActivity's last evaluated script
 * carries the answer back. The helpers chain in the order pageAsks, shoot, preview, a tap on
 * tv_upload, then imgState. StubServer.images, keyed by user id, is the state shared with the
 * server.
 */
package com.jalvirex.mobile.account_pa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.jalvirex.mobile.account_pa.activity.MainActivity;
import com.jalvirex.mobile.account_pa.camera.CameraActivity;
import com.jalvirex.mobile.account_pa.camera.CameraFirstHorActivity;
import com.jalvirex.mobile.account_pa.image.AdvancedImageUploadAlbumActivity;
import com.jalvirex.mobile.account_pa.image.AdvancedImageUploadCameraActivity;
import com.jalvirex.mobile.account_pa.image.ImageUploadAlbumActivity;
import com.jalvirex.mobile.account_pa.image.ImageUploadCameraActivity;
import com.solvator.app.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** Jobs 7 and 8: ID photos from the camera and the album, previewed, uploaded, answered to the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImageJpeg.class)
public class PhotoUploadTest {

    private static final String OLD_UPLOAD = "http://fat.example:30074/ydkh/upload";

    /**
     * Runs before every test. Clearing images keeps one test's uploads out of another's
     * assertions. Camera info id 0 gives the device one camera, and the permissions are granted so
     * the screens find them already held.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        StubServer.images.clear();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Builds the JSON by concatenation, so action and userId go in unescaped and must not hold
     * quotes or backslashes. args("pai", "u1") yields img_type 4, which the cropped-photo test
     * rewrites by matching that exact text.
     */
    static String args(String action, String userId) {
        return "{\"phototype\":\"1\",\"action\":\"" + action + "\",\"img_type\":\"4\",\"user_id\":\"" + userId
                + "\",\"uuid\":\"uu\",\"r\":\"42\",\"key\":\"k\",\"CK_Key\":\"ck\",\"jsessionid\":\"js\",\"clientinfo\":\"ci\","
                + "\"url\":\"" + OLD_UPLOAD + "\"}";
    }

    /** The page asks for a photo; returns the screen MainActivity started. */
    static Intent pageAsks(MainActivity main, String action, String userId) {
        // Robolectric records the started screen rather than launching it, so the caller builds
        // the activity from this Intent; getNextStartedActivity also takes it off the queue.
        BridgeAndWebScreensTest.bridge(main).startCamera(args(action, userId));
        return shadowOf(main).getNextStartedActivity();
    }

    static Activity shoot(Class<? extends CameraFirstHorActivity> screen, Intent intent) throws Exception {
        return shoot(screen, intent, false);
    }

    /**
     * Opens the camera as the surface appears (again, after the user left the app, when comeBack is set),
     * taps the shutter and feeds a preview frame.
     */
    static Activity shoot(Class<? extends CameraFirstHorActivity> screen, Intent intent, boolean comeBack) throws Exception {
        CameraFirstHorActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        SurfaceView surface = activity.findViewById(R.id.arc_hf_video_view);
        // The field is looked up on CameraFirstHorActivity, so this also reads it on
        // CameraActivity, which the Class bound shows extends it.
        Field field = CameraFirstHorActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        surfaceAppears(activity, surface, field);
        if (comeBack) {
            // Destroying and recreating the surface imitates leaving the app and coming back. The
            // field is read again afterwards, so the frame goes to the camera opened the second
            // time.
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceDestroyed(surface.getHolder());
            }
            surfaceAppears(activity, surface, field);
        }
        Camera camera = (Camera) field.get(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full Y plane plus interleaved V/U at quarter resolution, hence
        // width*height*3/2; a 640x480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte at 120 means luma 120 and u = v = -8, which ShadowYuvImageJpeg turns into a
        // uniform pixel of RGB (108, 128, 105).
        Arrays.fill(frame, (byte) 120);
        activity.findViewById(R.id.arc_hf_img_start).performClick();
        // The frame is fed again on every poll, between looper idles, until the screen finishes;
        // if it never does, await fails after 15 seconds.
        TestSupport.await(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return activity.isFinishing();
        });
        return activity;
    }

    /** Creates the surface and waits until the camera it opens is previewing. */
    private static void surfaceAppears(Activity activity, SurfaceView surface, Field camera) throws InterruptedException {
        // The holder's callbacks are called by hand. The wait needs both a non-null camera and a
        // previewing shadow, since opening a camera and starting its preview are separate steps.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        TestSupport.await(() -> {
            try {
                Camera opened = (Camera) camera.get(activity);
                return opened != null && shadowOf(opened).isPreviewing();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    static <T extends Activity> T preview(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestSupport.await(() -> activity.findViewById(R.id.image_photo) != null);
        return activity;
    }

    /** The page's imgState call, its string escapes undone. */
    static String imgState(MainActivity main) throws Exception {
        // Waits until the most recent script is an imgState call; a later script would replace it,
        // and the wait would then fail.
        TestSupport.await(() -> String.valueOf(TestSupport.web(main).getLastEvaluatedJavascript()).startsWith("imgState("));
        Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(TestSupport.web(main).getLastEvaluatedJavascript());
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // quoteReplacement stops a decoded $ or backslash from being read by appendReplacement
            // as a group reference or an escape.
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(sb).toString();
    }

    /** Draws the preview as the screen would; a recycled bitmap throws. */
    static void drawPreview(Activity screen) {
        // The NATIVE graphics mode on the class makes this a real draw; the 64x48 bitmap is only a
        // target and its pixels are never checked.
        screen.findViewById(R.id.image_photo).draw(new Canvas(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
    }

    /** Taps upload while the photo is gone: the screen shows the failure and stays; the photo is put back. */
    static void uploadWithThePhotoGone(Activity screen, Intent upload) throws Exception {
        // The bytes are kept so the file can be restored once the failed attempt has been checked.
        File photo = new File(upload.getStringExtra("filePath"));
        byte[] taken = Files.readAllBytes(photo.toPath());
        assertTrue(photo.delete());
        screen.findViewById(R.id.tv_upload).performClick();
        awaitNetworkError();
        assertFalse(screen.isFinishing());
        // Restored so a second tap on the same screen can succeed, as the old-kind test does
        // straight after.
        Files.write(photo.toPath(), taken);
    }

    static void awaitNetworkError() throws InterruptedException {
        // String.valueOf turns a null message into "null", so the wait only ends on this exact
        // text.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "网络异常，请检查网络连接".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    static boolean isJpeg(byte[] image) {
        // Checks for the JPEG start marker 0xFF 0xD8; & 0xff is needed because a Java byte 0xFF
        // reads as -1. An array shorter than two bytes throws.
        return image != null && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
    }

    @Test
    public void cameraPhotoWithRetakeUploadsToTheConfigService() throws Exception {
        // Owner id jykh leads to the advanced upload screen; the first shot uses
        // CameraFirstHorActivity, and the retake uses CameraActivity.
        MainActivity main = TestSupport.startMain(LaunchTest.kaihu("jykh"));
        Intent camera = pageAsks(main, "pai", "u1");
        assertEquals(CameraFirstHorActivity.class.getName(), camera.getComponent().getClassName());
        Intent upload = shadowOf(shoot(CameraFirstHorActivity.class, camera)).getNextStartedActivity();
        assertEquals(AdvancedImageUploadCameraActivity.class.getName(), upload.getComponent().getClassName());
        AdvancedImageUploadCameraActivity screen = preview(AdvancedImageUploadCameraActivity.class, upload);

        // retake: the camera screen answers with the new photo
        screen.findViewById(R.id.image_delete).performClick();
        drawPreview(screen);
        Intent retake = shadowOf(screen).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), retake.getComponent().getClassName());
        Activity again = shoot(CameraActivity.class, retake);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // Robolectric does not route results between separately built activities, so the camera's
        // result is handed to the upload screen with the Intent that started it.
        shadowOf(screen).receiveResult(retake, Activity.RESULT_OK, shadowOf(again).getResultIntent());
        TestSupport.await(() -> screen.findViewById(R.id.tv_upload) != null);

        screen.findViewById(R.id.tv_upload).performClick();
        String js = imgState(main);
        // '4' is the img_type that args sends.
        assertTrue(js, js.startsWith("imgState('4','") && js.contains("\"responseCode\":\"0\""));
        assertTrue(js.contains("jpg;base64,"));
        assertTrue(isJpeg(StubServer.images.get("u1")));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cameraPhotoOfTheOldKindUploadsToThePagesUrl() throws Exception {
        MainActivity main = TestSupport.startMain(LaunchTest.kaihu("kh"));
        Intent upload = shadowOf(shoot(CameraFirstHorActivity.class, pageAsks(main, "pai", "u2"))).getNextStartedActivity();
        assertEquals(ImageUploadCameraActivity.class.getName(), upload.getComponent().getClassName());
        ImageUploadCameraActivity screen = preview(ImageUploadCameraActivity.class, upload);
        // The first tap fails on the missing file and the tap below succeeds, so one screen
        // handles a retry.
        uploadWithThePhotoGone(screen, upload);
        screen.findViewById(R.id.tv_upload).performClick();
        String js = imgState(main);
        assertTrue(js, js.contains("\"errorNo\":\"0\"") && js.contains("\"error_no\":\"0\""));
        assertTrue(isJpeg(StubServer.images.get("u2")));
    }

    @Test
    public void croppedPhotoIsTakenAfterLeavingTheCameraAndComingBack() throws Exception {
        MainActivity main = TestSupport.startMain(LaunchTest.kaihu("rzrqkh"));
        // Same request with img_type 6; this kind still reaches the advanced upload screen, as
        // asserted below.
        BridgeAndWebScreensTest.bridge(main).startCamera(args("pai", "u6").replace("\"img_type\":\"4\"", "\"img_type\":\"6\""));
        Activity camera = shoot(CameraFirstHorActivity.class, shadowOf(main).getNextStartedActivity(), true);
        Intent upload = shadowOf(camera).getNextStartedActivity();
        assertEquals(AdvancedImageUploadCameraActivity.class.getName(), upload.getComponent().getClassName());
        // No upload is made here; the check is only that the file handed to the upload screen is a
        // JPEG.
        assertTrue(isJpeg(Files.readAllBytes(new File(upload.getStringExtra("filePath")).toPath())));
    }

    /**
     * Plays the system picker. A 64x48 red JPEG is registered under a content Uri, the album's
     * ACTION_PICK request is taken from the queue, and the Uri is returned as its result.
     */
    private static void pick(Activity album) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 40));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // A new stream is registered on each call, so the second pick of the same Uri gets unread
        // data.
        shadowOf(album.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        Intent request = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(album).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The page asks for an album photo; the picked image is previewed and uploaded; returns the page's imgState. */
    private static String albumUpload(String ownerId, Class<? extends AdvancedImageUploadAlbumActivity> screen,
                                      String userId) throws Exception {
        MainActivity main = TestSupport.startMain(LaunchTest.kaihu(ownerId));
        Intent intent = pageAsks(main, "phone", userId);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        AdvancedImageUploadAlbumActivity album = Robolectric.buildActivity(screen, intent).setup().get();
        pick(album);
        TestSupport.await(() -> album.findViewById(AdvancedImageUploadAlbumActivity.OK_BUTTON_ID) != null);
        // pick again: the first preview is let go before the album opens
        album.findViewById(AdvancedImageUploadAlbumActivity.BACK_BUTTON_ID).performClick();
        drawPreview(album);
        // This only passes if going back made the screen send a new ACTION_PICK, which pick
        // asserts.
        pick(album);
        TestSupport.await(() -> ((ImageView) album.findViewById(R.id.image_photo)).getDrawable() != null);
        album.findViewById(AdvancedImageUploadAlbumActivity.OK_BUTTON_ID).performClick();
        String js = imgState(main);
        assertTrue(isJpeg(StubServer.images.get(userId)));
        return js;
    }

    @Test
    public void albumPhotoUploadsInBothKinds() throws Exception {
        // ImageUploadAlbumActivity extends the advanced album screen, so one helper covers both:
        // jykh expects responseCode, kh expects error_no.
        assertTrue(albumUpload("jykh", AdvancedImageUploadAlbumActivity.class, "u3").contains("\"responseCode\":\"0\""));
        assertTrue(albumUpload("kh", ImageUploadAlbumActivity.class, "u4").contains("\"error_no\":\"0\""));
    }

    @Test
    public void failedUploadsShowTheNetworkError() throws Exception {
        MainActivity main = TestSupport.startMain(LaunchTest.kaihu("jykh"));
        Intent upload = shadowOf(shoot(CameraFirstHorActivity.class, pageAsks(main, "pai", "u5"))).getNextStartedActivity();
        AdvancedImageUploadCameraActivity screen = preview(AdvancedImageUploadCameraActivity.class, upload);
        uploadWithThePhotoGone(screen, upload);
        // Clearing the recorded alert keeps the next await from passing at once on the first
        // failure's dialog.
        ShadowAlertDialog.reset();
        // With the photo back but the server stopped, this second failure can only come from the
        // upload request, and the screen must still stay open.
        StubServer.stop();
        screen.findViewById(R.id.tv_upload).performClick();
        awaitNetworkError();
        assertFalse(screen.isFinishing());
    }
}
