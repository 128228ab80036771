/*
 * Runs on its own thread to scale a local image, save the scaled bytes to a file, and post that
 * file with the other parameters as a multipart form to the url held in params. run calls
 * startUpload, which scales, saves and stores a base64 data URI in the static
 * ImageUploadAlbumActivity.base64Str, then calls uploadTo, which reads that field back when the
 * server reports success. Results reach the caller as MSG_IMG_UPLOAD_DONE messages whose obj is a
 * Bundle with a "wrapped" JSON status and a "source" string, using errorNo "-119" on failure.
 */
package com.jalvirex.mobile.account_pa.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.pingan.paphone.utils.Params;
import com.jalvirex.mobile.account_pa.image.AdvancedImageUploadCameraActivity;
import com.jalvirex.mobile.account_pa.image.ImageUploadAlbumActivity;
import com.jalvirex.mobile.account_pa.tools.PictureUtils;
import com.jalvirex.mobile.account_pa.utils.HttpUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

// 上传图片的线程
public class UploadImage extends Thread {
	private String imgOriginPath;// 原图片路径
	private String imgSavePath;// 图片待保存的路径
	private Params params = null;
	/**
	 * Messages sent here are handled on the thread that owns the handler's Looper, not on this
	 * upload thread.
	 */
	private final Handler mHandler;
	private int width;
	private int height;

	/**
	 * Only stores its arguments; nothing is read from params until the thread runs.
	 */
	public UploadImage(String strImgPath, String filename, int width, int height, Params params, Handler handler) {
		this.imgOriginPath = strImgPath;// 原图片路径
		this.imgSavePath = filename;
		this.params = params;
		mHandler = handler;
		this.width = width;
		this.height = height;
	}

	@Override
	public void run() {
		startUpload();
	}

	/**
	 * Exceptions from scaling, saving or encoding fall to the catch below and yield the "-119"
	 * message; uploadTo reports its own outcome, so the early return stops a second message.
	 */
	public void startUpload() {
		try {
			Log.e("imguploader", "UploadImage上传图片的URL: " + params.getString("url"));
			// 对图片按照要求进行缩放
			byte[] imgBytes = PictureUtils.getSmallBitmapBytes(imgOriginPath, width, height,
					params.getString("img_type"));
			// If scaling yields no bytes, nothing is saved or sent and the handler gets errorNo
			// "-119".
			if (imgBytes != null) {
				// 保存缩放后的图片
				saveBitmapFromBytes(imgBytes);
				Log.e("imguploader", "保存图片：-------------最终要上传的图片: " + imgSavePath);
				
				//将缩放后的字节数组转成base64字符串，用于给前端返回
				ImageUploadAlbumActivity.base64Str = "";
				// Every 3 bytes become 4 characters, so 3000 scaled bytes give 4000 characters,
				// plus 22 for the prefix added next, 4022 as logged below.
				ImageUploadAlbumActivity.base64Str = Base64.encodeToString(imgBytes, Base64.NO_WRAP);
				ImageUploadAlbumActivity.base64Str = "data:image/jpg;base64," + ImageUploadAlbumActivity.base64Str;
				Log.e("imguploader", "保存图片：-------------上传图片的base64字节数: " + ImageUploadAlbumActivity.base64Str.length());
				
				// 包装图片
				FileBody2 fileBody = new FileBody2(new File(imgSavePath));
				// uploadTo sends every entry of params as a form part, so url, jsessionid and
				// clientinfo travel as fields too.
				params.put("img_data", fileBody);
				String url = params.getString("url");
				//开始上传图片
				uploadTo(url, params);
				return;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("imguploader", String.valueOf(e.getMessage()));
		}
		Bundle bundle = new Bundle();
		bundle.putString("wrapped", "{\"errorNo\":\"-119\"}");
		bundle.putString("source", "");
		// This failure reply has no errorInfo, unlike the one uploadTo builds.
		mHandler.sendMessage(mHandler.obtainMessage(AdvancedImageUploadCameraActivity.MSG_IMG_UPLOAD_DONE, bundle));
	}

	/*
	 * 
	 * 上传文件的方法 这里使用post表单的方式上传文件
	 * 
	 * @param url是上传文件的地址
	 * 
	 * @param params是Params的实例，里面存储了文件名和服务器要做的业务
	 */
	private void uploadTo(String url, Params params) {
		// =========POST==========
		String BOUNDARY = UUID.randomUUID().toString();
		// A random UUID boundary is unlikely to occur inside the image bytes; each part opens with
		// PREFIX, BOUNDARY and LINEND.
		String PREFIX = "--";
		String LINEND = "\r\n";
		String MP_BOUNDARY = "multipart/form-data";
		String CHARSET = "UTF-8";

		InputStream inputStream = null;
		BufferedReader reader = null;
		HttpURLConnection conn = null;
		StringBuilder sb = null;
		String line = null;

		OutputStream os = null;
		try {
			conn = HttpUtil.getInstance(url);
			Log.e("imguploader", "老架构上传图片：-------------url=" + url);

			// errorNo "0" only reaches the handler if the reply is read and parsed; otherwise the
			// catch sends a new object with "-119".
			JSONObject returnMsg = new JSONObject();
			returnMsg.put("errorInfo", "文件上传成功");
			returnMsg.put("errorNo", "0");

			// Connect waits up to 10 seconds and each read up to 100 seconds; a timeout throws
			// into the catch below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(100000);

			// Cookie的格式为JSESSIONID=xxx;clientinfo=yyy
			StringBuilder sbCookie = new StringBuilder();
			String jsessionid = params.getString("jsessionid");
			sbCookie.append("JSESSIONID=").append(jsessionid);
			sbCookie.append(";");
			String clientinfo = params.getString("clientinfo");
			sbCookie.append("clientinfo=").append(clientinfo);
			conn.setRequestProperty("Cookie", sbCookie.toString());
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("connection", "keep-alive");
			// This boundary must match the one written before each part and in the closing line,
			// or the server cannot split the body.
			conn.setRequestProperty("Content-Type", MP_BOUNDARY + ";" + "boundary=" + BOUNDARY);

			// 将所有的参数都打包为二进制的数据来传送
			os = conn.getOutputStream();
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = params.getObject(key);
				// 文本类型的参数
				if (value instanceof String) {
					sb = new StringBuilder();
					sb.append(PREFIX);
					sb.append(BOUNDARY);
					sb.append(LINEND);
					sb.append("Content-Disposition: form-data; " + "name=\""+key + "\""+ LINEND);
					sb.append(LINEND);
					sb.append(value);
					sb.append(LINEND);
					os.write(sb.toString().getBytes());
				}
				// 如果是文件就传送文件
				else {
					// 文件块的头部，包含参数名和文件名称
					FileBody2 file = (FileBody2) value;
					sb = new StringBuilder();
					sb.append(PREFIX);
					sb.append(BOUNDARY);
					sb.append(LINEND);
					sb.append("Content-Disposition: form-data; " + "name=\""+key + "\"" +";filename=\""+file.getFilename()+ "\"" + LINEND);
					sb.append("Content-Type: image/*;" + LINEND);
					sb.append(LINEND);
					os.write(sb.toString().getBytes());
					// 将文件通过流写进去
					InputStream is = new FileInputStream(file.getFile());
					try {
						byte[] buffer = new byte[1024];
						int length = 0;
						// 边读边写，直到读完
						while ((length = is.read(buffer)) != -1) {
							os.write(buffer, 0, length);
						}
						// Ends the file part so the next boundary starts on its own line.
						os.write(LINEND.getBytes());
					} finally {
						is.close();
					}
				}
			}
			// The closing delimiter has -- on both sides of the boundary.
			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
			os.write(end_data);
			os.flush();
			os.close();

			// This sends the request and waits; an HTTP error status makes HttpURLConnection throw
			// here, leading to "-119".
			inputStream = conn.getInputStream();
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			sb = new StringBuilder();

			// readLine drops line breaks, so a multi-line reply is joined before parsing.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			inputStream.close();
			String response = sb.toString();
			JSONObject resObj = new JSONObject(response);
			Log.e("imguploader", response);
			returnMsg.put("data", resObj);
			// A reply that is not JSON or lacks error_no throws JSONException and is reported as
			// "-119"; only error_no "0" returns the data URI to the front end.
			if("0".equals(resObj.getString("error_no"))){
				resObj.put("base64", ImageUploadAlbumActivity.base64Str);
			} else {
				resObj.put("base64", "");
			}
			Bundle bundle = new Bundle();
			bundle.putString("wrapped", returnMsg.toString());
			bundle.putString("source",resObj.toString());
			Message msg = mHandler.obtainMessage();
			msg.what = AdvancedImageUploadCameraActivity.MSG_IMG_UPLOAD_DONE;
			msg.obj = bundle;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			String errmsg = Log.getStackTraceString(e);
			JSONObject obj = new JSONObject();
			try {
				// 通知前端上传失败
				obj.put("errorInfo", errmsg);
				obj.put("errorNo", "-119");
				Bundle bundle = new Bundle();
				bundle.putString("wrapped", obj.toString());
				bundle.putString("source","");
				Message msg = mHandler.obtainMessage();
				msg.what = AdvancedImageUploadCameraActivity.MSG_IMG_UPLOAD_DONE;
				msg.obj = bundle;
				mHandler.sendMessage(msg);
			} catch (JSONException e2) {
				Log.e("imguploader", Log.getStackTraceString(e2));
			}
		} finally {
			try {
				// Closing again here covers paths where an exception skipped the earlier close
				// calls.
				if (inputStream != null) {
					inputStream.close();
				}
				if (os != null) {
					os.close();
				}

				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				Log.e("imguploader", Log.getStackTraceString(e));
			}
		}
	}

	// 保存图片
	public void saveBitmapFromBytes(byte[] data) throws IOException {
		// Write errors are printed and passed on, so no stale file is uploaded.
		Log.e("imguploader", "保存图片：-------------图片字节数1: " + data.length);
		ByteArrayInputStream bIn = new ByteArrayInputStream(data);
		FileOutputStream fOut = null;
		File file = new File(imgSavePath);
		File parent = file.getParentFile();
		if (!parent.exists()) {
			parent.mkdir();
		}
		try {
			fOut = new FileOutputStream(file);
			// Copies in 10240-byte chunks: 25000 bytes are written as 10240, 10240 and 4520.
			byte[] bts = new byte[10240];
			int num;
			while ((num = bIn.read(bts)) != -1) {
				fOut.write(bts, 0, num);
			}
			fOut.flush();
			fOut.close();
			bIn.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (bIn != null) {
				try {
					bIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The size on disk should equal the first logged count once the write completes.
		Log.e("imguploader", "保存图片：-------------图片字节数2: " + file.length());
	}

}
