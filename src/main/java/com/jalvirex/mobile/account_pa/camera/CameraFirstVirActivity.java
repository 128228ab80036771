/*
 * Runs a full-screen camera capture screen that opens the camera on a background thread once its
 * preview surface exists, configures preview and picture sizes, and takes one photo. Sizes are
 * cached per camera type in shared preferences. The orientation listener keeps lastOrientation
 * current and swaps the face overlay. takePicture's callback uses lastOrientation to rotate or
 * mirror the JPEG, saves it under external storage and then starts one of two upload activities,
 * chosen by GlobalConstants.Real_Carmera_Type, passing the file path and the request extras. Any
 * failure to open, configure or save ends the activity with WebActivity.OPEN_CAMERA_FAILED.
 */
package com.jalvirex.mobile.account_pa.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solvator.app.sdk.R;
import com.pingan.paphone.GlobalConstants;
import com.jalvirex.mobile.account_pa.activity.WebActivity;
import com.jalvirex.mobile.account_pa.image.AdvancedImageUploadCameraActivity;
import com.jalvirex.mobile.account_pa.image.ImageUploadCameraActivity;
import com.jalvirex.mobile.account_pa.tools.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 相机 有两个对象：1.SurfaceHolder是保存界面的
 * 2.SurfaceView 是负责界面的绘制
 */
@SuppressLint("ShowToast")
public class CameraFirstVirActivity extends Activity implements OnClickListener
{
    /**
     * Set to null in surfaceDestroyed and in the open-failure paths, so onResume and later readers
     * must check for null.
     */
    private SurfaceView mSurfaceview; // SurfaceView

    private View uiMask;
    private TextView uiCancel;
    private CheckBox uiFlash_lamp;


    private SurfaceHolder holder; // SurfaceHolder
    /**
     * Only created here; onCreate makes this directory if it is absent, but the photo is written
     * to a different folder in takePicture.
     */
    private File mRecVedioPath;// 文件
    private Animation mRotateNi;
    private Animation mRotateShun;

    /**
     * Preview and picture sizes in pixels. Each is loaded from "sp_sp" in the opening thread, and
     * a 0 means no cached value yet.
     */
    int prevWidthVir;
    int prevHeightVir;
    int pictureWidthVir;
    int pictureHeightVir;

    /**
     * Guards the shutter button so a second tap cannot start another takePicture while the first
     * is in flight.
     */
    private boolean isClicked =false;

    // 声明这个对象
    protected Camera camera;
    /**
     * Written by the opening thread and by surfaceDestroyed; the shutter button requires it to be
     * true before it will call takePicture.
     */
    protected boolean isPreview;

    /** 后置像头 */
    public static final int rearCamera = 1;
    /** 前置像头 */
    public static final int frontCamera = 2;

    public int ORIENTATION_LAND = 0; // 横屏
    public int ORIENTATION_PROI = 1; // 竖屏
    /**
     * Starts as portrait and is updated only by the orientation listener. takePicture reads it to
     * choose the rotation, and it is forwarded to the upload screen.
     */
    private int lastOrientation = ORIENTATION_PROI;

    private OrientationEventListener mOrientationListener = null; // 方向监听器
    /**
     * 90 when the configuration is portrait, otherwise 0; applied to the preview only, not to the
     * saved JPEG.
     */
    private int displayOrientation;
    /**
     * Read from the CAMERA_TYPE extra with a fixed default, and only passed on to the upload
     * activity.
     */
    private int intType;
    private String type;
    private int imageType;
    private String user_id;
    private String uuid;
    private String rodam;
    private String signMsg;
    private String img_type;
    private String url;
    private String clientinfo;
    private String jsessionid;
    private String coockie;

    /**
     * rearCamera (1) or frontCamera (2) from the "camerasensortype" extra; it picks the lens, the
     * cache keys and whether focus mode is set.
     */
    private int cameraType;
    /**
     * Kept so surfaceDestroyed can join it and release a camera that was still being opened.
     */
    private Thread openThread;


    /**
     * Sets up the window, reads the extras, wires the buttons and the surface callback, then hides
     * the SurfaceView until onResume. The camera itself is opened later, in surfaceCreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.e("shadowfaxghh","CameraFirstVirActivity onCreate");
        Log.e("shadowfaxghh",""+SystemClock.currentThreadTimeMillis());

        mRotateShun = AnimationUtils.loadAnimation(this,R.anim.rotate_shun);
        mRotateShun.setFillAfter(true);
        mRotateNi = AnimationUtils.loadAnimation(this,R.anim.rotate_ni);
        mRotateNi.setFillAfter(true);

        // Must run before setContentView, because requestWindowFeature is rejected once content
        // has been added.
        initTheme(); // 设置主题

        // The extra is a String; a missing or non-numeric value makes parseInt throw here, so
        // onCreate fails before the layout is set.
        imageType = Integer.parseInt(getIntent().getStringExtra("imageType"));

        startOrientationChangeListener(); // 开启方向监听器

        setContentView(R.layout.map_video_datouzhao);

        intType = getIntent().getIntExtra("CAMERA_TYPE", 8437760);
        type = getIntent().getStringExtra("PHOTO_TYPE");
        uuid = getIntent().getStringExtra("uuid");
        user_id = getIntent().getStringExtra("user_id");
        rodam = getIntent().getStringExtra("rodam");
        signMsg = getIntent().getStringExtra("md5");
        img_type = getIntent().getStringExtra("img_type");
        url = getIntent().getStringExtra("url");
        clientinfo = getIntent().getStringExtra("clientinfo");
        jsessionid = getIntent().getStringExtra("jsessionid");
        coockie = getIntent().getStringExtra("CK_Key");
        // Any value other than frontCamera (2) opens the default camera.
        cameraType = getIntent().getIntExtra("camerasensortype", rearCamera);

        mSurfaceview = (SurfaceView) findViewById(R.id.arc_hf_video_view); // SurfaceView 声明
        uiMask = findViewById(R.id.ui_datouzhao_mask);
        uiCancel = (TextView)findViewById(R.id.uiCancel);
        uiFlash_lamp = (CheckBox)findViewById(R.id.uiFlash_lamp);

        uiCancel.setOnClickListener(this);
        // Flash mode is changed between stopPreview and startPreview, with TORCH for checked and
        // OFF for unchecked. With no camera open, a toggle does nothing.
        uiFlash_lamp.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(camera!=null)
                {
                    if(isChecked)
                    {
                        //关闭预览并打开闪光灯
                        camera.stopPreview();
                        Parameters parameters = camera.getParameters();
                        parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        //开启预览
                        camera.startPreview();
                    }
                    else
                    {
                        //关闭预览并关闭闪光灯
                        camera.stopPreview();
                        Parameters parameters = camera.getParameters();
                        parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                        //开启预览
                        camera.startPreview();
                    }
                }
            }
        });

        uiMask.setBackgroundResource(R.drawable.vertical_screen_face);
        // The flash box is hidden from the start, so its listener only runs if the view is shown
        // again.
        uiFlash_lamp.setVisibility(View.GONE);

        // 获取文件
        mRecVedioPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/hfdatabase/video/temp/");
        // The result of mkdirs is not checked; a failure here does not stop the activity.
        if (!mRecVedioPath.exists()) mRecVedioPath.mkdirs(); // Creates the directory

        holder = mSurfaceview.getHolder();// holder和SurfaceView关联起来
        // surfaceCreated opens the camera on openThread, and surfaceDestroyed waits for that
        // thread and then releases the camera, so the two always run in that order for a given
        // surface.
        holder.addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                // A camera still being opened is waited for, so it is released too.
                try
                {
                    // join blocks the UI thread until camera open and setup end; if interrupted,
                    // release proceeds with whatever camera is set.
                    if (openThread != null)
                    {
                        openThread.join();
                    }
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                // 如果camera不为null
                if (camera != null)
                {

                    // Preview is stopped only if it was started, then release frees the device for
                    // other apps.
                    if (isPreview) // 那么关闭预览效果
                    {
                        camera.stopPreview();
                        isPreview = false;
                    }
                    //释放相机
                    camera.release();
                    camera = null;
                }
                // Clearing the view stops onResume from making it visible again.
                mSurfaceview = null;
            }

            @SuppressLint("NewApi")
            @Override
            public void surfaceCreated(final SurfaceHolder holder)
            {
                // Open and configure run off the UI thread because Camera.open can block. All
                // results go through the shared fields camera and isPreview.
                openThread = new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            // With a single camera the default open() is used whatever cameraType
                            // says; otherwise frontCamera selects camera id 1.
                            if (Camera.getNumberOfCameras() == 1){
                                camera = Camera.open();
                            }else{
                                //cameraType 为 2 时打开前置摄像头
                                if(cameraType == frontCamera)
                                {
                                    camera = Camera.open(1);
                                }else
                                {
                                    camera = Camera.open();
                                }
                            }

                        } catch (Exception e)
                        {
                            // Clearing camera keeps surfaceDestroyed from releasing anything after
                            // a failed open.
                            if (camera != null){
                                camera = null;
                            }

                            if (mSurfaceview != null){
                                mSurfaceview = null;
                            }

                            // OPEN_CAMERA_FAILED tells the caller the camera could not be opened. The
                            // same code is used when saving the photo fails.
                            setResult(WebActivity.OPEN_CAMERA_FAILED, new Intent());
                            finish();
                            return;
                        }

                        // Camera.open() returns null when there is no back-facing camera. That is
                        // handled like an open failure, with OPEN_CAMERA_FAILED.
                        if (camera == null) {
                            mSurfaceview = null;

                            setResult(WebActivity.OPEN_CAMERA_FAILED, new Intent());
                            finish();
                        }else {
                            try
                            {
                                // Everything from here to startPreview is in one try, so a bad
                                // size, focus mode or surface ends the activity with the failure
                                // result.
                                Camera.Parameters parameters = camera.getParameters();

                                // The chosen sizes are cached in "sp_sp" for each camera type and
                                // reused on every later launch. They are recomputed only when any
                                // of the four values is still 0. If setup fails, the activity
                                // finishes with OPEN_CAMERA_FAILED.
                                SharedPreferences sp=getSharedPreferences("sp_sp", 0);
                                prevWidthVir=sp.getInt("prevWidthVir" + cameraType, 0);
                                prevHeightVir=sp.getInt("prevHeightVir" + cameraType, 0);
                                pictureWidthVir=sp.getInt("pictureWidthVir" + cameraType, 0);
                                pictureHeightVir=sp.getInt("pictureHeightVir" + cameraType, 0);
                                // Any one zero forces all four to be recomputed. For example, with
                                // cameraType 2 the keys read are "prevWidthVir2", "prevHeightVir2"
                                // and so on.
                                if(prevWidthVir==0||prevHeightVir==0||pictureHeightVir==0||pictureWidthVir==0){
                                    Log.e("shadowfaxghh","mSurfaceview.width="+mSurfaceview.getWidth()+"" +
                                            "         mSurfaceview.height="+mSurfaceview.getHeight()+""+
                                            "            ratio="+(double)mSurfaceview.getHeight()/(double)mSurfaceview.getWidth());
                                    //对小米4特殊处理
                                    if(Build.MODEL.contains("MI 4") && (imageType==4||imageType==5)){
                                        prevWidthVir=1440;
                                        prevHeightVir=1080;
                                        pictureWidthVir=1280;
                                        pictureHeightVir=768;
                                    }else{

                                        List<Size> previewSizes = parameters.getSupportedPreviewSizes();
                                        previewSizes.size();
                                        // The view height is passed as w and the width as h. On a
                                        // portrait 1080x1920 view the target ratio is then
                                        // 1920/1080, about 1.78, and the target height is 1080.
                                        Size previewSize = getOptimalPreviewSize(previewSizes, mSurfaceview.getHeight(), mSurfaceview.getWidth());
                                        Log.e("shadowfaxghh","previewSize.width ="+previewSize.width+"          previewSize.height="+previewSize.height);
                                        prevWidthVir=previewSize.width;
                                        prevHeightVir=previewSize.height;

                                        List<Size> pictureSizes = parameters.getSupportedPictureSizes();
                                        // The picture size uses the same search, so it gets the
                                        // same ratio and height target as the preview.
                                        Size pictureSize = getOptimalPreviewSize(pictureSizes, mSurfaceview.getHeight(), mSurfaceview.getWidth());
                                        pictureWidthVir=pictureSize.width;
                                        pictureHeightVir=pictureSize.height;
                                    }
                                    // Each key is committed on its own, synchronously. From the
                                    // next launch on, these cached values are used without
                                    // searching.
                                    sp.edit().putInt("prevWidthVir" + cameraType, prevWidthVir).commit();
                                    sp.edit().putInt("prevHeightVir" + cameraType, prevHeightVir).commit();
                                    sp.edit().putInt("pictureWidthVir" + cameraType, pictureWidthVir).commit();
                                    sp.edit().putInt("pictureHeightVir" + cameraType, pictureHeightVir).commit();
                                }
                                Log.e("shadowfaxghh","CameraFirstVirActivity previewSize:"+prevWidthVir+"    "+prevHeightVir);
                                Log.e("shadowfaxghh","CameraFirstVirActivity pictureSizes: "+pictureWidthVir+"    "+pictureHeightVir);

                                parameters.setPreviewSize(prevWidthVir, prevHeightVir);
                                parameters.setPictureSize(pictureWidthVir, pictureHeightVir);
                                parameters.setPictureFormat(PixelFormat.JPEG);
                                // JPEG quality 80 here sets the camera's output; the saved file is
                                // compressed again at 80 in the picture callback.
                                parameters.setJpegQuality(80);
                                // Continuous-picture focus is set only for the rear camera.
                                if(cameraType != frontCamera)
                                {
                                    parameters.setFocusMode("continuous-picture");
                                }
                                camera.setParameters(parameters);

                                // The preview is turned 90 degrees in a portrait configuration so
                                // the sensor image appears upright.
                                displayOrientation =  (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)?90:0;
                                camera.setDisplayOrientation(displayOrientation);

                                // The preview must be attached to the holder before startPreview
                                // or nothing is drawn.
                                camera.setPreviewDisplay(holder); // 设置将holder预览给camera
                                camera.startPreview(); // 开启预览

                                if(cameraType != frontCamera)
                                {
                                    // cancelAutoFocus runs after startPreview, on the rear camera
                                    // only.
                                    camera.cancelAutoFocus();
                                }

                                // Set last, so the shutter stays disabled unless every setup step
                                // succeeded.
                                isPreview = true;

                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                setResult(WebActivity.OPEN_CAMERA_FAILED, new Intent());
                                finish();
                            }
                        }
                    }
                };
                openThread.start();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height)
            {
                // 当我们的SurfaceHolder发生了改变 将触发这个方法
            }
        });
        // Push-buffer type lets the camera supply the surface's frames, as the next comment says;
        // it is set after the callback is added.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


        // holder可以通过调用Canvas对象来操作背景 SURFACE_TYPE_PUSH_BUFFERS表明该Surface
        // 不包括原生数据，Surface用到的数据由其他对象提供，在Camera图像预览中就使用该类型的Surface
        // 有Camera负责提供给预览Surface数据，这样图像预览会比较流畅。

        ImageButton btnImgStart = (ImageButton) findViewById(R.id.arc_hf_img_start);
        btnImgStart.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // isClicked is never reset in this class, so each instance takes at most one
                // picture. A camera whose preview has not started ignores the tap.
                if(!isClicked){
                    // Both checks keep a tap during opening or after a failure from calling
                    // takePicture on a null or stopped camera.
                    if(camera != null && isPreview)
                    {
                        isClicked = true;
                        takePicture();
                    }
                }

            }
        });

        // Hidden now and shown in onResume, so the surface, and with it the camera opening, comes
        // after the activity is resumed.
        mSurfaceview.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // After surfaceDestroyed has nulled the view, resume does nothing, so no new surface or
        // camera opening follows.
        if(mSurfaceview!=null&&mSurfaceview.getVisibility()!=View.VISIBLE){
            mSurfaceview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 透明化主题
     */
    @SuppressWarnings("deprecation")
    protected void initTheme()
    {
        // Hides the title and status bars and makes the window format translucent.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        // Cancel finishes without calling setResult, so the caller sees the default result.
        if(id == R.id.uiCancel){

            finish();
        }
    }

    /**
     * 方向监听器
     */
    private final void startOrientationChangeListener()
    {
        // Creates and enables a sensor listener that sorts each reading into portrait or
        // landscape, swaps the mask drawable and rotates the cancel label only when the class
        // changes. lastOrientation is written on every reading.
        mOrientationListener = new OrientationEventListener(this)
        {
            @Override
            public void onOrientationChanged(int rotation)
            {
                Log.e("shadowfaxghh","rotation="+rotation);
                int currentOrientation = 0;
                // Portrait covers 0-45, 315-359 and 135-225 degrees, so upside down counts as
                // portrait; for example 100 and 270 are landscape. A reading of -1, which the
                // listener gives when the device lies flat, also falls into landscape.
                if (((rotation >= 0) && (rotation <= 45)) || (rotation >= 315) || ((rotation >= 135) && (rotation <= 225)))
                {
                    Log.e("shadowfaxghh","竖屏");
                    currentOrientation = ORIENTATION_PROI;
                }
                else
                {
                    Log.e("shadowfaxghh","横屏");
                    currentOrientation = ORIENTATION_LAND;
                }

                // Comparing with the last class keeps the drawable and animation from restarting
                // on every small change in the reading.
                if (currentOrientation != lastOrientation)
                {
                    Log.e("shadowfaxghh","屏幕方向发生了改变");

                    if(currentOrientation == ORIENTATION_PROI){
                        uiMask.setBackgroundResource(R.drawable.vertical_screen_face);
                        // The fill-after animations leave the cancel label at their end state,
                        // turning back for portrait and forward for landscape.
                        uiCancel.startAnimation(mRotateNi);

                    }else{
                        uiMask.setBackgroundResource(R.drawable.cross_screen_face);
                        uiCancel.startAnimation(mRotateShun);
                    }

                }
                lastOrientation = currentOrientation;
            }
        };
        mOrientationListener.enable();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();



        // takePicture may already have disabled and nulled the listener, hence the null check.
        if (mOrientationListener != null)
            mOrientationListener.disable(); // 关闭方向监听
    }

    /**
     * 转换相机分辨率算法
     */
    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h)
    {
        // Picks a size whose width/height ratio is within 0.1 of w/h and whose height is nearest
        // to h; if none fits the ratio, it takes the nearest height in the whole list. For sizes
        // 1920x1080, 1280x720 and 640x480 with w=1920 and h=1080, 640x480 (ratio 1.33) is skipped
        // and 1920x1080 wins with a height difference of 0.
        final double ASPECT_TOLERANCE = 0.1; //宽高比
        double targetRatio = (double) w / h;
        // A null list gives null; an empty list also ends with null after both loops.
        if (sizes == null) return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE; //最小选择框

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (Size size : sizes) { //找出合适的size
            double ratio = (double) size.width / size.height; //宽高比
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            // The strict less-than keeps the first of two sizes that are equally near.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // 未找到
        if (optimalSize == null) {
            // The fallback ignores aspect ratio entirely, so the preview may be stretched on the
            // surface.
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * 拍照片后进行的处理，生成图片.且保存本地
     */
    private void takePicture()
    {
        // For types 4 and 5 the listener stops here, which freezes lastOrientation and the mask
        // for the rest of the capture.
        if(imageType == 4 || imageType == 5)
        {
            if(mOrientationListener != null)
            {
                mOrientationListener.disable();
                mOrientationListener = null;
            }
        }

        // Only a JPEG callback is given, with no shutter or raw callback. The callback runs on the
        // thread the camera was opened on.
        camera.takePicture(null, null, new PictureCallback()
        {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onPictureTaken(byte[] data, final Camera camera)
            {
                try
                {

                    Log.e("shadowfaxghh","onPictureTaken");

                    // Stopping preview freezes the view while the picture is decoded and saved.
                    camera.stopPreview(); // 关闭预览 处理数据
                    // The full-size JPEG is decoded into memory and then rotated into a second
                    // bitmap, so two full copies exist until the finally block recycles them.
                    Bitmap currentBitmap = BitmapFactory.decodeByteArray(data, 0, data.length); // 解码方式之一
                    boolean isMirror = false;
                    int orientationDegree = 0;
                    // Image types 4 and 5 keep the sensor orientation with no mirroring, whatever
                    // lastOrientation says.
                    if (imageType == 4 || imageType == 5)
                    {
                        orientationDegree = 0;
                    }
                    else
                    {

                        // With one camera, or the back camera, the photo is turned 90 in portrait
                        // and 0 in landscape. The front camera's photo is turned 270 or 360 (a
                        // full turn) and mirrored. Types 4 and 5 are never rotated.
                        if(Camera.getNumberOfCameras() == 1 || cameraType != frontCamera)
                        {
                            if(lastOrientation == ORIENTATION_PROI)
                            {
                                orientationDegree = 90;
                            }
                            else
                            {
                                orientationDegree = 0;
                            }
                        }
                        else
                        {
                            if(lastOrientation == ORIENTATION_PROI)
                            {
                                orientationDegree = 270;
                            }
                            else
                            {
                                // 360 is a full turn, so the image keeps its angle and only the
                                // mirror flag changes it.
                                orientationDegree = 360;
                            }
                            isMirror = true;
                        }
                    }

                    // The degrees and the mirror flag chosen above go together to
                    // ImageUtil.rotateBitmap, and realBitmap is what is saved.
                    Bitmap realBitmap = ImageUtil.rotateBitmap(currentBitmap, orientationDegree, isMirror); // 旋转照片
                    // Photos go to a "pakh/camera" folder under external storage, not to
                    // mRecVedioPath.
                    String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pakh/camera/";
                    File saveFile = null;
                    FileOutputStream out = null;
                    try{
                        File file = new File(folderPath);
                        if (!file.exists()){
                            file.mkdirs();
                        }
                        // The name is a 14-digit timestamp to the second, so two captures in the
                        // same second would share a file name.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

                        String fileName = dateFormat.format(new Date()) + ".jpg";
                        saveFile = new File(file,fileName);
                        // The stream is flushed and closed here, and the finally block closes it
                        // again.
                        out = new FileOutputStream(saveFile);
                        realBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        out.flush();
                        out.close();
                    }catch (Exception e){
                        e.printStackTrace();
                        setResult(WebActivity.OPEN_CAMERA_FAILED, new Intent());
                        finish();
                        return;
                    }finally{
                        try
                        {
                            if (out != null)
                            {
                                out.close();
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        if (realBitmap != null && !realBitmap.isRecycled()){
                            realBitmap.recycle();
                        }

                        if (currentBitmap != null && !currentBitmap.isRecycled()){
                            currentBitmap.recycle();
                        }

                        System.gc();

                    }
                    Log.e("shadowfaxghh","----------保存拍照图片 filePath："+saveFile.getAbsolutePath());


                    // "1" opens the advanced upload screen with fewer extras; "0" opens the basic
                    // one, which also gets uuid, rodam, md5, jsessionid and clientinfo. With any
                    // other value, no screen is started and this activity stays open.
                    if ("1".equals(GlobalConstants.Real_Carmera_Type)){
                        Intent intent=new Intent(CameraFirstVirActivity.this,AdvancedImageUploadCameraActivity.class);
                        // imageType is sent as an int here, though it was received as a String
                        // extra.
                        intent.putExtra("imageType", imageType);
                        intent.putExtra("lastOrientation", lastOrientation); // 是否为竖屏
                        intent.putExtra("filePath", saveFile.getAbsolutePath()); // 图片路径
                        intent.putExtra("CAMERA_TYPE", intType);
                        intent.putExtra("PHOTO_TYPE", type);
                        intent.putExtra("user_id",user_id);
                        intent.putExtra("img_type", img_type);
                        intent.putExtra("url", url);
                        intent.putExtra("CK_Key", coockie);
                        startActivity(intent);

                        // finish removes this screen, so back from the upload screen does not
                        // return to the camera.
                        finish();
                        return;
                    }else if ("0".equals(GlobalConstants.Real_Carmera_Type)){
                        Intent intent=new Intent(CameraFirstVirActivity.this, ImageUploadCameraActivity.class);
                        intent.putExtra("imageType", imageType);
                        intent.putExtra("lastOrientation", lastOrientation); // 是否为竖屏
                        intent.putExtra("filePath", saveFile.getAbsolutePath()); // 图片路径
                        intent.putExtra("CAMERA_TYPE", intType);
                        intent.putExtra("PHOTO_TYPE", type);
                        intent.putExtra("uuid",uuid);
                        intent.putExtra("user_id",user_id);
                        intent.putExtra("rodam",rodam);
                        intent.putExtra("md5",signMsg);
                        intent.putExtra("img_type", img_type);
                        intent.putExtra("url", url);
                        intent.putExtra("jsessionid", jsessionid);
                        intent.putExtra("clientinfo", clientinfo);
                        startActivity(intent);

                        finish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    setResult(WebActivity.OPEN_CAMERA_FAILED, new Intent());
                    finish();
                }

            }
        });
    }
}
