/*
 * Shows a full-screen camera preview framed by four mask views. When the shutter is pressed, it
 * turns the next preview frame into a JPEG file and passes the file path and the launch extras to
 * an upload activity. onCreate reads the extras, wires the views and registers a surface callback.
 * surfaceCreated opens the camera on a background thread, applies cached or computed preview and
 * picture sizes, and starts the preview; surfaceDestroyed waits for that thread and releases the
 * camera. The camera field is shared by the UI thread, the opening thread and the frame callback,
 * and open or capture failures finish with OPEN_CAMERA_FAILED.
 */
package com.jalvirex.mobile.account_pa.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("ShowToast")
public class CameraFirstHorActivity extends Activity implements OnClickListener {

	/**
	 * Guards the shutter. It is set to true on the first press, and nothing in this class sets it
	 * back, so each activity instance captures at most once.
	 */
	private boolean isClicked = false;

	/**
	 * lastOrientation starts equal to this value and is compared against it in getPreViewImage to
	 * choose between a 270 and a 360 degree rotation.
	 */
	public int ORIENTATION_PROI = 1;
	/**
	 * Parsed from the string extra "imageType". Values 4 and 5 select the two ID-card side labels
	 * and a capture with no rotation; every other value is rotated.
	 */
	private int imageType;
    private int lastOrientation = ORIENTATION_PROI;
	/**
	 * Set by the opening thread and read by the UI thread and the frame callback. A null value
	 * means no camera is open, and the shutter and flash handlers then do nothing.
	 */
	protected android.hardware.Camera camera;
	/**
	 * Becomes true only after the whole open sequence succeeds. surfaceDestroyed uses it to decide
	 * whether stopPreview is needed before release.
	 */
	protected boolean isPreview;
	private SurfaceView mSurfaceview;
	private SurfaceHolder holder;
	private File mRecVedioPath;
	private TextView uiCancel;
	private CheckBox uiFlash_lamp;
	private Animation mRotateShun;
	private Animation mRotateNi;
	/**
	 * Preview and picture sizes for the current camera, either loaded from preferences keyed by
	 * cameraType or computed in surfaceCreated.
	 */
	int prevWidth,prevHeight,pictureWidth,pictureHeight;
	/**
	 * The mask views' widths and heights, measured against the surface size, define the crop
	 * rectangle applied to the captured frame.
	 */
	private View viewTop, viewBottom, viewLeft, viewRight;
	private TextView tvShenfenzhengText;
	/**
	 * Forwarded unchanged to the upload activity as CAMERA_TYPE.
	 */
	private int intType;
	private String type;
	/**
	 * These extras are read in onCreate and forwarded. The advanced uploader receives user_id,
	 * img_type, url and CK_Key; the plain uploader receives uuid, rodam, md5, jsessionid and
	 * clientinfo as well.
	 */
	private String r;
	private String signMsg;
	private String uuid;
	private String user_id;
	private String img_type;
	private String url;
	private String clientinfo;
	private String jsessionid;
	private String coockie;
	/**后置摄像头*/
	public static final int rearCamera = 1;
	/**前置摄像头*/
	public static final int frontCamera = 2;
	/**
	 * Selects camera id 1 when it equals frontCamera and the default camera otherwise. It also
	 * forms the suffix of the cached size preference keys, so each camera keeps its own sizes.
	 */
	private int cameraType;
	/**
	 * 90 when the activity is in portrait and 0 otherwise; it is applied only to the on-screen
	 * preview, not to the captured data.
	 */
	private int displayOrientation;
	/**
	 * The most recent opening thread, kept so that surfaceDestroyed can join it before releasing
	 * the camera.
	 */
	private Thread openThread;

	/**
	 * 调整好图片
	 */
	private void getPreViewImage() {
		// Registers a callback that fires on the next preview frame only. The frame, not a
		// takePicture capture, becomes the saved photo, so its resolution is the preview size.
		camera.setOneShotPreviewCallback(new PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				// The preview size set in surfaceCreated, so it matches the layout of the frame's
				// bytes.
				Camera.Size previewSize = camera.getParameters().getPreviewSize();
				try {
					// The preview format is never set, so frames arrive in the platform default
					// NV21 layout, which is what this conversion assumes.
					YuvImage image = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);
					if(image != null) {   
						ByteArrayOutputStream stream = new ByteArrayOutputStream();  
						// Encodes the full frame as a quality-100 JPEG and decodes it back, which
						// converts the YUV frame into a Bitmap with little extra loss.
						image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, stream);   
						Bitmap bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size()); 
						//关闭流   
						stream.close();
						// Clearing the callback and stopping the preview freezes the display on
						// the captured frame and stops any further frames.
						camera.setOneShotPreviewCallback(null);
						camera.stopPreview();
						int degree;
						boolean isreverse = false;
						// Types 4 and 5 keep the frame as is. Other types rotate by 270 degrees
						// while lastOrientation still equals ORIENTATION_PROI, as it does from
						// initialization, otherwise by 360, and always pass true as the third
						// argument.
						if (imageType == 4 || imageType == 5) {
							degree = 0;
						} else {
							if (lastOrientation == ORIENTATION_PROI) {
								degree = 270;
							} else {
								degree = 360;
							}
							isreverse = true;
						}
						Bitmap newbmp = null;
						Bitmap rotatebmp = ImageUtil.rotateBitmap(bmp, degree, isreverse);
						
						//裁剪图片
			            if ("1".equals(GlobalConstants.screenshotsType)){
			                // The crop box is the area inside the four mask views, each mask
			                // shrunk to 60% of its width or height and taken as a fraction of the
			                // surface. For example, a 1000 px wide surface with 200 px left and
			                // right masks gives startX 0.12 and width 0.76; on a 1440 px wide
			                // photo that is x 172 and width 1094.
			                double startX = Double.valueOf(viewLeft.getWidth()) * 0.6 / Double.valueOf(mSurfaceview.getWidth());
			                // The vertical bounds work like the horizontal ones: for example, a
			                // 300 px top mask on a 2000 px tall surface gives startY 0.09.
			                double startY = Double.valueOf(viewTop.getHeight()) * 0.6 / Double.valueOf(mSurfaceview.getHeight());
			                double width = Double.valueOf((mSurfaceview.getWidth() - viewLeft.getWidth() * 0.6 - viewRight.getWidth() * 0.6)) / Double.valueOf(mSurfaceview.getWidth());
			                double height = Double.valueOf((mSurfaceview.getHeight() - viewTop.getHeight() * 0.6 - viewBottom.getHeight() * 0.6)) / Double.valueOf(mSurfaceview.getHeight());
			                // The fractions are applied to the rotated bitmap's own size.
			                newbmp = Bitmap.createBitmap(rotatebmp, (int)(rotatebmp.getWidth() * startX), (int)(rotatebmp.getHeight() * startY),(int)(rotatebmp.getWidth() * width), (int)(rotatebmp.getHeight() * height));
			            }
					    // Photos are stored in the app's private files directory under
					    // pakh/camera.
					    String path = CameraFirstHorActivity.this.getFilesDir().getAbsolutePath() + "/pakh/camera/";//拍照的图片
					    FileOutputStream out = null;
					    File file;
					    try {
					        File fileDir = new File(path);
						    if (!fileDir.exists()) {
						        fileDir.mkdirs();
							}
					        // Names have one-second resolution, so a second save in the same
					        // second writes to the same file and replaces it.
					        String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg"; 
						    file = new File(fileDir, fileName); 
						    Log.e("shadowfaxghh", file.getAbsolutePath());
						    out = new FileOutputStream(file);
						    // The cropped bitmap exists only when the crop branch ran; otherwise
						    // the full rotated frame is saved. Both are written at quality 80.
						    if (newbmp != null){
						    	newbmp.compress(Bitmap.CompressFormat.JPEG, 80, out); //压缩成jpeg格式,80是压缩质量
						    }else{
						    	rotatebmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
						    }
						    
			                out.flush();
						    out.close();
					    } catch (Exception e) {
					    	e.printStackTrace();
					    	CameraFirstHorActivity.this.setResult(WebActivity.OPEN_CAMERA_FAILED, new Intent());
							CameraFirstHorActivity.this.finish();
							return;
					    }finally{
					    	try {
					    		if (out != null) {
					    			out.close();
					    		}
					    	} catch (Exception e) {
					    		e.printStackTrace();
					    	}
				            // The bitmaps are recycled only after compression has finished,
				            // because the saved file is all that later steps use.
				            if (newbmp !=null && !newbmp.isRecycled()){
				                newbmp.recycle();
				            }
				            if (rotatebmp != null && !rotatebmp.isRecycled()){
				            	rotatebmp.recycle();
				            }
				            if (bmp != null & !bmp.isRecycled()) {
				                bmp.recycle();
				            }
					    }
					    Log.e("shadowfaxghh","----------保存拍照图片"+" filePath："+file.getAbsolutePath());
					    // A value of "1" chooses the advanced uploader, which receives the cookie;
					    // any other value chooses the plain uploader with its session and signing
					    // extras.
					    if ("1".equals(GlobalConstants.Real_Carmera_Type)){
					    	Intent intent = new Intent(CameraFirstHorActivity.this, AdvancedImageUploadCameraActivity.class);
					 		
					 		intent.putExtra("imageType", imageType);
					 		
					 		intent.putExtra("lastOrientation", lastOrientation);
					 		
					 		intent.putExtra("filePath", file.getAbsolutePath());
					 		intent.putExtra("CAMERA_TYPE", intType);
					 		intent.putExtra("PHOTO_TYPE", type);
					 		 
					        intent.putExtra("user_id", user_id);
						 	intent.putExtra("img_type", img_type);
						 	intent.putExtra("url", url);
						 	intent.putExtra("CK_Key", coockie);
					 		startActivity(intent);
					    }else{
			            	Intent intent = new Intent(CameraFirstHorActivity.this, ImageUploadCameraActivity.class);
					 		intent.putExtra("imageType", imageType);
					 		intent.putExtra("lastOrientation", lastOrientation);
					 		intent.putExtra("filePath", file.getAbsolutePath());
					 		intent.putExtra("CAMERA_TYPE", intType);
					 		intent.putExtra("PHOTO_TYPE", type);
					 		intent.putExtra("uuid", uuid);
					        intent.putExtra("user_id", user_id);
					        intent.putExtra("rodam", r);
					        intent.putExtra("md5", signMsg);
						 	intent.putExtra("img_type", img_type);
						 	intent.putExtra("url", url);
						 	intent.putExtra("jsessionid", jsessionid);
						 	intent.putExtra("clientinfo", clientinfo);

					 		startActivity(intent);
			            }
					    // Finishing after startActivity removes this screen from the back stack,
					    // so leaving the uploader does not return to a frozen preview.
					    finish();
					}
				} catch (Exception ex) {
					Log.e("sh", "Error:" + ex.getMessage());
					CameraFirstHorActivity.this.setResult(WebActivity.OPEN_CAMERA_FAILED, new Intent());
					CameraFirstHorActivity.this.finish();
				}
				}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The surface is hidden at the end of onCreate and shown here, so surfaceCreated, and with
		// it the camera opening, happens only once the activity is resumed. The null check covers
		// a failed open, which clears mSurfaceview.
		if(mSurfaceview!=null && mSurfaceview.getVisibility() != SurfaceView.VISIBLE){
			mSurfaceview.setVisibility(SurfaceView.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("shadowfaxghh", "CameraFirstHorActivity onCreate");
		Log.e("shadowfaxghh", SystemClock.currentThreadTimeMillis()+"");
		mRotateShun = AnimationUtils.loadAnimation(this, R.anim.rotate_shun); 
		mRotateShun.setFillAfter(true);
		mRotateNi = AnimationUtils.loadAnimation(this, R.anim.rotate_ni); 
		mRotateNi.setFillAfter(true);

		// initTheme calls requestWindowFeature, which has to run before setContentView installs
		// the layout.
		initTheme();
		// A missing or non-numeric extra makes parseInt throw here, and onCreate fails.
		imageType = Integer.parseInt(getIntent().getStringExtra("imageType"));

		setContentView(R.layout.map_video_shenfenzheng);
		intType = getIntent().getIntExtra("CAMERA_TYPE", 8437760);
		type = getIntent().getStringExtra("PHOTO_TYPE");
		uuid = getIntent().getStringExtra("uuid");
		user_id = getIntent().getStringExtra("user_id");
		r = getIntent().getStringExtra("rodam");
		signMsg = getIntent().getStringExtra("md5");
		img_type = getIntent().getStringExtra("img_type");
		url = getIntent().getStringExtra("url");
		clientinfo = getIntent().getStringExtra("clientinfo");
		jsessionid = getIntent().getStringExtra("jsessionid");
		coockie = getIntent().getStringExtra("CK_Key");
		//获取打开获取前置或后置摄像头的标示
		cameraType = getIntent().getIntExtra("camerasensortype", rearCamera);
		mSurfaceview = (SurfaceView) findViewById(R.id.arc_hf_video_view);
		uiCancel = (TextView) findViewById(R.id.uiCancel);
		uiFlash_lamp = (CheckBox) findViewById(R.id.uiFlash_lamp);
		viewTop = findViewById(R.id.mask_top);
		viewBottom = findViewById(R.id.mask_bottom);
		viewLeft = findViewById(R.id.mask_left);
		viewRight = findViewById(R.id.mask_right);
		tvShenfenzhengText = (TextView) findViewById(R.id.tv_shenfenzheng);
		uiCancel.setOnClickListener(this);
		//打开/关闭闪光灯
		uiFlash_lamp.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Flash changes apply only while a camera is open. The preview is stopped, the
				// mode is set, and the parameters are applied only if the supported list contains
				// that mode. The preview is then restarted either way.
				if(camera != null){
					if(isChecked){
						camera.stopPreview();
						android.hardware.Camera.Parameters mParameters = camera.getParameters();
						mParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);  //开启
						if (mParameters.getSupportedFlashModes() != null && mParameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_TORCH)) {
							camera.setParameters(mParameters);
						}
						camera.startPreview();
					}else{
						camera.stopPreview();
						android.hardware.Camera.Parameters mParameters = camera.getParameters();
						mParameters.setFlashMode(Parameters.FLASH_MODE_OFF);  //关闭
						if (mParameters.getSupportedFlashModes() != null && mParameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_OFF)) {
							camera.setParameters(mParameters);
						}
						camera.startPreview();
					}
				}
			}
		});
		// Other image types keep the label text from the layout.
		if(imageType == 4){
			tvShenfenzhengText.setText("身份证正面");
		}else if(imageType == 5){
			tvShenfenzhengText.setText("身份证背面");
		}
		mRecVedioPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/hfdatabase/video/temp/");
		if (!mRecVedioPath.exists()) {
			mRecVedioPath.mkdirs();
		}
		holder = mSurfaceview.getHolder();
		holder.addCallback(new Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// The preview is stopped before release. After this the camera must be reopened
				// through surfaceCreated. A camera still being opened is waited for and released too.
				try {
					// Waiting for the opening thread means a camera that is still being opened is
					// assigned before the check below, so it is released rather than left open.
					if (openThread != null) {
						openThread.join();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (camera != null) {
		            if (isPreview) {
		                camera.stopPreview();
		                isPreview = false;
		            }

		            camera.release();
		            camera = null;

		        }
			}

			@SuppressLint("NewApi")
			@Override
			public void surfaceCreated(final SurfaceHolder holder) {
				// The camera is opened off the UI thread. If opening fails, the activity finishes
				// with OPEN_CAMERA_FAILED.
				final Thread open = new Thread() {
					public void run() {
						try {
							// Id 1 is opened for the front camera; Camera.open() without an
							// argument opens the first back-facing camera.
							if(cameraType == frontCamera){
								camera = Camera.open(1);
							}else{
								camera = Camera.open();
							}
				        } catch (Exception e) {
				        	// mSurfaceview is cleared so that the null check in onResume skips the
				        	// surface while the activity is finishing.
				        	camera = null;
							mSurfaceview = null;
				   			CameraFirstHorActivity.this.setResult(WebActivity.OPEN_CAMERA_FAILED, new Intent());
							CameraFirstHorActivity.this.finish();
				            return;
				        }
						if (camera == null) {
				            mSurfaceview = null;
				   			CameraFirstHorActivity.this.setResult(WebActivity.OPEN_CAMERA_FAILED, new Intent());
				            CameraFirstHorActivity.this.finish();
				        } else {
				            try {
				            	
				                Camera.Parameters parameters = camera.getParameters();
				                // Preview and picture sizes are computed once per camera and cached. Any zero
				                // value triggers a new computation, and stored values are reused
				                // on later launches whatever the surface size is then.
				                SharedPreferences sp = getSharedPreferences("sp_sp", MODE_PRIVATE);
				                prevWidth = sp.getInt("prevWidth" + cameraType, 0);
				    			prevHeight = sp.getInt("prevHeight" + cameraType, 0); 
				    			pictureWidth = sp.getInt("pictureWidth" + cameraType, 0);
				    			pictureHeight = sp.getInt("pictureHeight" + cameraType, 0);
				                if(prevWidth == 0 || prevHeight == 0 || pictureHeight == 0 || pictureWidth == 0){
				                	// On one specific device model, ID-card captures use fixed
				                	// sizes instead of searching the supported lists.
				                	if(Build.MODEL.contains("MI 4") && (imageType == 4 || imageType == 5)){
				                		prevWidth = 1440;
						                prevHeight = 1080;
						                pictureWidth = 1280; 
						                pictureHeight = 768;
				                	}else{
					                	Log.e("shadowfaxghh", "mSurfaceview.getWidth()="+mSurfaceview.getWidth()+"    mSurfaceview.getHeight()="+mSurfaceview.getHeight()+"   ratio="+
							                	Double.valueOf(mSurfaceview.getWidth())/Double.valueOf(mSurfaceview.getHeight()));
							    		List<Size> previewSizes = parameters.getSupportedPreviewSizes();
							    		for(int i=0; i<previewSizes.size(); i++){
							    			Log.e("shadowfaxghh", "SupportedPreviewSizes : "+previewSizes.get(i).width+"x"+previewSizes.get(i).height+"   ratio="+
							    					Double.valueOf(previewSizes.get(i).width)/Double.valueOf(previewSizes.get(i).height));
							    		}
							    		// Both the preview and the picture size are matched
							    		// against the surface's current pixel size with the same
							    		// routine, so the picture size is not chosen to match the
							    		// preview's ratio.
							    		Size optimalPreviewSize = getOptimalPreviewSize(previewSizes, mSurfaceview.getWidth(), mSurfaceview.getHeight());
							    		prevWidth = optimalPreviewSize.width;
						                prevHeight = optimalPreviewSize.height;
						                List<Size> pictureSizes = parameters.getSupportedPictureSizes();
						                for(int i=0; i<pictureSizes.size(); i++){
						                	Log.e("shadowfaxghh", "SupportedPictureSizes : "+pictureSizes.get(i).width+"x"+pictureSizes.get(i).height+"   ratio="+
							                		Double.valueOf(pictureSizes.get(i).width)/Double.valueOf(pictureSizes.get(i).height));
							    		}
						                Size optimalPictureSizes = getOptimalPreviewSize(pictureSizes, mSurfaceview.getWidth(), mSurfaceview.getHeight());
						                pictureWidth = optimalPictureSizes.width;
	                					pictureHeight = optimalPictureSizes.height;
				                	}
				                	// Each size is committed separately, so all four keys become
				                	// nonzero after a successful search, and later opens of this
				                	// camera skip the search.
				                	sp.edit().putInt("prevWidth" + cameraType, prevWidth).commit();
				                	sp.edit().putInt("prevHeight" + cameraType, prevHeight).commit();
				                	sp.edit().putInt("pictureWidth" + cameraType, pictureWidth).commit();
				                	sp.edit().putInt("pictureHeight" + cameraType, pictureHeight).commit();
				                }
				                Log.e("shadowfaxghh", "CameraFirstHorActivity previewSize:"+prevWidth+"    "+prevHeight);
				                Log.e("shadowfaxghh", "CameraFirstHorActivity pictureSizes: "+pictureWidth+"    "+pictureHeight);
				                // setParameters below rejects a size the camera does not support.
				                // The catch then ends the activity with OPEN_CAMERA_FAILED, and
				                // the cached values stay in place for the next launch.
				                parameters.setPreviewSize(prevWidth, prevHeight);
				                parameters.setPictureSize(pictureWidth, pictureHeight);
				                parameters.setPictureFormat(ImageFormat.JPEG);
				                parameters.setJpegQuality(80);
				                // Continuous picture focus is requested only on the rear camera.
				                if(cameraType != frontCamera){
				                	parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				                }
				                camera.setParameters(parameters);
				                // In portrait, the preview is rotated by 90 degrees to display
				                // upright.
				                displayOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0;//可以改变预览方向
				                camera.setDisplayOrientation(displayOrientation);
				                camera.setPreviewDisplay(holder);
				                camera.startPreview();
				                // cancelAutoFocus is called after the preview starts, and again
				                // only for the rear camera.
				                if(cameraType != frontCamera){
				                	camera.cancelAutoFocus();
				                }

				                // Set only after every step above has succeeded, so a partly
				                // configured camera is never marked as previewing.
				                isPreview = true;

				            } catch (Exception e) {
				                e.printStackTrace();
				                CameraFirstHorActivity.this.setResult(WebActivity.OPEN_CAMERA_FAILED, new Intent());
				                CameraFirstHorActivity.this.finish();
				            }
				        }

					}
				};
				// Stored before start so that a surfaceDestroyed that follows right away still
				// finds the thread and joins it.
				openThread = open;
				open.start();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, final int format, final int width, final int height) {

			}
		});

		// This surface type is deprecated, and newer platform versions ignore it and set the
		// buffer type automatically.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		ImageButton btnImgStart = (ImageButton) findViewById(R.id.arc_hf_img_start);
		btnImgStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The shutter does nothing until the opening thread has assigned the camera.
				if (!isClicked && camera != null) {
					isClicked = true;
					takePicture();
				}
			}
		});
		// Hiding the surface delays its creation until onResume makes it visible.
		mSurfaceview.setVisibility(SurfaceView.INVISIBLE);
	}

	/**
	 * Requests a window with no title bar and full-screen flags, plus a translucent pixel format.
	 * It must run before setContentView.
	 */
	@SuppressLint("NewApi") @SuppressWarnings("deprecation") protected void initTheme() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// Finishing without setResult returns the default RESULT_CANCELED to the caller.
		if (v.getId() == R.id.uiCancel) {
			CameraFirstHorActivity.this.finish();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	//计算最优预览尺寸  
    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {  
        // A size counts as matching when its width-to-height ratio is within 0.1 of w/h. Among
        // matches, the one whose height is closest to h wins, and strict comparison keeps the
        // first of any tie.
        final double ASPECT_TOLERANCE = 0.1 ;  
        double targetRatio = ( double ) w / h;  
        // Both a null and an empty list give null. The callers then read the width from null,
        // which throws, and the opening thread's catch ends the activity.
        if (sizes == null )   
            return null ;  
        Size optimalSize = null ;  
        double minDiff = Double.MAX_VALUE;  
        int targetHeight = h;  
        // Try to find an size match aspect ratio and size  
        for (Size size : sizes) {  
            double ratio = ( double ) size.width / size.height;  
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)  
                continue ;  
            if (Math.abs(size.height - targetHeight) < minDiff) {  
                optimalSize = size;  
                minDiff = Math.abs(size.height - targetHeight);  
            }  
        }  
        // Cannot find the one match the aspect ratio, ignore the requirement  
        if (optimalSize == null ) {  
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
	 * The new thread only registers the one-shot callback; the frame is handled later, when the
	 * camera delivers it.
	 */
	private void takePicture() {
		new Thread() {
			public void run() {
				getPreViewImage();
			}
		}.start();
	}
	
}
