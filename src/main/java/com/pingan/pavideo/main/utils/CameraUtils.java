/*
 * Picks camera indices and picture sizes, and takes a still photo from the capture camera held by
 * VideoCaptureAndroid. takePicture blocks repeated calls with the enableClick flag and recomputes
 * the target picture size only when the camera index or requested width changed. It then
 * autofocuses, applies that size and captures, and on a background thread restarts preview and
 * hands the decoded bitmap to LDEngineDemo. The static approximatWidth and approximatHeight fields
 * carry the chosen size from calculateCameraParams into the autofocus callback. Size selection
 * keeps only sizes whose aspect ratio matches the current preview mode, 16:9 or 4:3, and takes the
 * width closest to the request.
 */
package com.pingan.pavideo.main.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.pingan.pavideo.crash.utils.LogM;
import com.pingan.pavideo.jni.LDEngineDemo;
import com.pingan.pavideo.main.GlobalVarHolder;
import com.pingan.pavideo.main.PAVideoSdkApiManager;

import java.util.List;

import org.webrtc.videoengine.VideoCaptureAndroid;

public class CameraUtils {
    
    static String TAG = "CameraUtils";

	/**
	 * Scans the cameras reported by Camera and returns true at the first one whose facing equals
	 * the given value; below Gingerbread it returns false without querying. One CameraInfo object
	 * is refilled for each index.
	 */
	private static boolean checkCameraFacing(int facing) {
		if (getSdkVersion() < Build.VERSION_CODES.GINGERBREAD) {
			// Camera.CameraInfo does not exist.
			return false;
		}
		final int cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, info);
			if (facing == info.facing) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasBackFacingCamera() {
		// 0 and 1 are the values of Camera.CameraInfo.CAMERA_FACING_BACK and CAMERA_FACING_FRONT,
		// written here as literals.
		final int CAMERA_FACING_BACK = 0;
		return checkCameraFacing(CAMERA_FACING_BACK);
	}

	public static boolean hasFrontFacingCamera() {
		final int CAMERA_FACING_FRONT = 1;
		return checkCameraFacing(CAMERA_FACING_FRONT);
	}
	
	private static int  getSdkVersion(){
		return Build.VERSION.SDK_INT;
	}
	    
    
    /**
     * Returns the index of the first front-facing camera, or -1 when there is none; unlike
     * checkCameraFacing it has no SDK level check.
     */
    public static int FindFrontCamera()
    {
    	int cameraCount;
    	Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    	cameraCount = Camera.getNumberOfCameras();
    	for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
    		Camera.getCameraInfo(camIdx, cameraInfo);
    		if (cameraInfo.facing ==Camera.CameraInfo.CAMERA_FACING_FRONT) {
    			return camIdx;
    		}
    	}

        return -1;
    }

    /**
     * Same scan as FindFrontCamera, but for the back-facing camera, returning -1 if none is found.
     */
    public static int FindBackCamera()
    {
    	int cameraCount;
    	Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    	cameraCount = Camera.getNumberOfCameras();
    	for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
    		Camera.getCameraInfo(camIdx, cameraInfo);
    		if (cameraInfo.facing ==Camera.CameraInfo.CAMERA_FACING_BACK) {
    			return camIdx;
    		}
    	}
        return -1;
    }
    
    /**
     * Chosen picture size, written by calculateCameraParams and read by the autofocus callback in
     * takePicture; it keeps its previous value if no supported size passes the aspect-ratio
     * filter.
     */
    static int approximatWidth;
    static int approximatHeight;
    /**
     * Largest supported size, screen size, and the sizes nearest 640 and 2000 pixels wide, all
     * filled by the Context overload of calculateCameraParams.
     */
    private static int maxSizeWidth, maxSizeHeight;
    private static int widthPixels;
    private static int heightPixels;
    private static int l640Width, l640Height;//640
    private static int l2000Width, l2000Height;//2000

    
    /**
     * Re-entry guard: takePicture clears it on entry, and its completion and exception paths set
     * it back to true, so a call made while a capture is in flight returns at once.
     */
    public static boolean enableClick = true;
    
    /**
     * Camera index and width used for the last size calculation; the starting values 0 and -1
     * stand for no calculation yet.
     */
    private static int currentWidth = 0;
    private static int currentCameraIndex = -1;
    
    public static void takePicture(int proximatWidth){
    	
    	Log.e(TAG, "takePicture Thread : "+Thread.currentThread().getName());
    	
    	 if (!enableClick){
    		 LogM.d(TAG, "重复点击,中断操作。"); 
    		 return;
    	 }
    	 //设置成false
    	 enableClick = false;
    	 
         if (VideoCaptureAndroid.cameraCurrent != null) {
        	 // When neither value changed, approximatWidth and approximatHeight from the previous
        	 // shot are reused without querying supported sizes.
        	 if((currentCameraIndex!= PAVideoSdkApiManager.getCameraIndex() ) ||(proximatWidth!=currentWidth)){//如果发生切换,或者width发生改变,则调用合适尺寸的计算方法
        		 currentCameraIndex = PAVideoSdkApiManager.getCameraIndex();
            	 currentWidth = proximatWidth;
        		 calculateCameraParams(VideoCaptureAndroid.cameraCurrent, proximatWidth);//初始化分辨率
        	 }
			// The capture runs inside the autofocus callback, so it proceeds whether or not focus
			// succeeded; success is only logged.
			VideoCaptureAndroid.cameraCurrent
					.autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success,Camera camera) {// 对焦，并且获取图片
							try {
								
								Log.e(TAG, "takePicture onAutoFocus Thread : "+Thread.currentThread().getName());
								
								Log.e(TAG, "onAutoFocus--success="+ success);
								
								Camera.Parameters parameters = camera.getParameters();
								if (parameters != null) {
									// If applying the picture size throws, the guard is released
									// but the capture below still runs with the camera's current
									// parameters.
									try {
										parameters.setPictureSize(approximatWidth,approximatHeight);
										LogM.d(TAG, "takePicture--autofocus--" + approximatWidth + ",,"+ approximatHeight);
										camera.setParameters(parameters);
									} catch (Exception e) {
										enableClick=true;
										LogM.e(TAG,
												"takePicture--autofocus-Exception",
												e);
										e.printStackTrace();
									}
								}
								camera.takePicture(null,null, new Camera.PictureCallback() {
									@Override
									public void onPictureTaken(final byte[] data,final Camera camera) {
										Log.e(TAG, "takePicture onPictureTaken Thread : "+Thread.currentThread().getName());
										// Decoding and preview restart run on a new thread, and
										// the guard is released only after the bitmap has been
										// passed on.
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {// 停止自动聚焦,并且重启预览
													// Android's Camera stops preview after takePicture,
													// so preview is restarted here before decoding.
													camera.cancelAutoFocus();
													camera.startPreview();
													Bitmap bm = BitmapUtils.decodeToBitmap(data);
													LDEngineDemo.outputAVCallStatus(25,bm);
													enableClick=true;
												} catch (Exception e) {
													enableClick=true;
													LogM.e(TAG,"takePicture--onPictureTaken-Exception",e);
													e.printStackTrace();
												}
											}
										}).start();
									}
								});
							} catch (Exception e) {
								enableClick=true;
								e.printStackTrace();
							}
						}
					});
        }else{
        	LogM.e(TAG, "takePicture camera=null  ");
        	enableClick = true;
        }
    }
    
    /**
     * Reads the display width and height in pixels and zeroes every derived size, so the search in
     * calculateCameraParams starts from a clean state.
     */
    private static void initResolutionParams(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        widthPixels = metrics.widthPixels;
        heightPixels = metrics.heightPixels;

        maxSizeWidth = 0;
        maxSizeHeight = 0;
        approximatWidth = 0;
        approximatHeight = 0;
        l640Width = 0;
        l640Height = 0;
        l2000Width = 0;
        l2000Height = 0;
    }

    /**
     * Fills the largest size and the sizes nearest the screen width, 640 and 2000 from the
     * supported picture sizes, with no aspect-ratio filter. Distances are seeded from the first
     * entry, so the list must hold at least one size. Because the comparisons use >= and <=, an
     * equally close later size replaces an earlier one: with screen width 1080 and sizes 1024 and
     * 1136, both are 56 away and 1136 wins.
     */
    private static void calculateCameraParams(Context context, Camera mCamera) {
        if(mCamera == null){
            return;
        }
        initResolutionParams(context);
        List<Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
        int initialABS = Math.abs(sizes.get(0).width - widthPixels);
        int initial640 = Math.abs(sizes.get(0).width - 640);
        int initial2000 = Math.abs(sizes.get(0).width - 2000);

        for (int i = 0, lenth = sizes.size(); i < lenth; i++) {
            Log.e(TAG, "w: " + sizes.get(i).width + "   h:" + sizes.get(i).height);

            // Strict > keeps the first listed size among several sharing the largest width.
            if (sizes.get(i).width > maxSizeWidth) {
                maxSizeWidth = sizes.get(i).width;
                maxSizeHeight = sizes.get(i).height;
            }

            int tempABS1 = Math.abs(sizes.get(i).width - widthPixels);
            if (initialABS >= tempABS1) {
                approximatWidth = sizes.get(i).width;
                approximatHeight = sizes.get(i).height;
                initialABS = tempABS1;
            }

            int tempABS640 = Math.abs(sizes.get(i).width - 640);
            if (tempABS640 <= initial640) {
                l640Width = sizes.get(i).width;
                l640Height = sizes.get(i).height;
                initial640 = tempABS640;
            }

            int tempABS2000 = Math.abs(sizes.get(i).width - 2000);
            if (tempABS2000 <= initial2000) {
                l2000Width = sizes.get(i).width;
                l2000Height = sizes.get(i).height;
                initial2000 = tempABS2000;
            }
        }
        LogM.i("tagparams", "widthPixels:" + widthPixels + "   heightPixels: " + heightPixels);
        LogM.i("tagparams", "maxSizeWidth:" + maxSizeWidth + "   maxSizeHeight: " + maxSizeHeight);
        LogM.i("tagparams", "approximatWidth:" + approximatWidth + "   approximatHeight: " + approximatHeight);
        LogM.i("tagparams", "l640Width:" + l640Width + "   l640Height: " + l640Height);
        LogM.i("tagparams", "l2000Width:" + l2000Width + "   l2000Height: " + l2000Height);
    }
    
    /**
     * Stores in approximatWidth and approximatHeight the supported picture size whose width is
     * nearest proximatWidth, among sizes matching the preview aspect ratio. Example: for width
     * 1500 in 16:9 mode, 1280x720 (distance 220) beats 1920x1080 (distance 420).
     */
    private static void calculateCameraParams(Camera camera, int proximatWidth){
    	
    	LogM.d(TAG, "calculateCameraParams--proximatWidth="+proximatWidth);
    	
        List<Size> sizes = camera.getParameters().getSupportedPictureSizes();
        int initialABS = Integer.MAX_VALUE;
        for (int i = 0, lenth = sizes.size(); i < lenth; i++) {
        	//宽高比截断到两位小数
        	double fc = (double)sizes.get(i).width/(sizes.get(i).height);
			// Truncation, not rounding: 1920x1080 gives 1.777…, so fi is 177 and fc becomes 1.77,
			// inside the 16:9 band of 1.76 to 1.78; 640x480 gives 1.33, inside the 4:3 band of
			// 1.32 to 1.34.
			int fi =  (int)(fc * 100);
			fc = (double)fi/100;
			
			if(GlobalVarHolder.videoPreviewMode == GlobalVarHolder.VIDEO_PREVIEW_MODE_16_9){
				if(fc > 1.78){
					continue;
				}
				
				if(fc < 1.76){
					continue;
				}
			}else{
				if(fc > 1.34){
					continue;
				}
				
				if(fc < 1.32){
					continue;
				}
			}
			
            Log.d(TAG, "calculateCameraParams-pic-after-w: " + sizes.get(i).width + "   h:" + sizes.get(i).height);

            int tempABS1 = Math.abs(sizes.get(i).width - proximatWidth);
            // Starting from Integer.MAX_VALUE lets the first matching size win, and >= lets a
            // later size at equal distance replace an earlier one.
            if (initialABS >= tempABS1) {
                approximatWidth = sizes.get(i).width;
                approximatHeight = sizes.get(i).height;
                initialABS = tempABS1;
            }
        }
        
	  	LogM.d(TAG, "approximatWidth:" + approximatWidth + "   approximatHeight: " + approximatHeight);
    }
    
    /**
     * Same aspect filter and nearest-width search as calculateCameraParams, but the Size is
     * returned instead of stored, and null is returned when no supported size has the preview
     * aspect ratio.
     */
    public static Size getProximatPictureSizes(Camera camera, int proximalWidth){
    	    	
    	LogM.d(TAG, "getProximatPictureSizes--proximalWidth="+proximalWidth);
    	
        List<Size> sizes = camera.getParameters().getSupportedPictureSizes();
        int initialABS = Integer.MAX_VALUE;
        
        Size proximatSize = null;
        
        for (int i = 0, lenth = sizes.size(); i < lenth; i++) {
        	//宽高比截断到两位小数
        	double fc = (double)sizes.get(i).width/(sizes.get(i).height);
			int fi =  (int)(fc * 100);
			fc = (double)fi/100;
			
			if(GlobalVarHolder.videoPreviewMode == GlobalVarHolder.VIDEO_PREVIEW_MODE_16_9){
				if(fc > 1.78){
					continue;
				}
				
				if(fc < 1.76){
					continue;
				}
			}else{
				if(fc > 1.34){
					continue;
				}
				
				if(fc < 1.32){
					continue;
				}
			}
			
            int tempABS1 = Math.abs(sizes.get(i).width - proximalWidth);
            if (initialABS >= tempABS1) {
            	proximatSize = sizes.get(i);
                initialABS = tempABS1;
            }
        }
        
	  	return proximatSize;
    }

    public static final int LEVEL_640 = 0;
    public static final int LEVEL_2000 = 1;
    public static final int LEVEL_PROXIMAT = 2;
    public static final int LEVEL_MAX = 3;//最大分辨率
    
}
