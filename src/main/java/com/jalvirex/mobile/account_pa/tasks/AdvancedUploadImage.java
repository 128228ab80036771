/*
 * Runs as a background thread that compresses an image file to a given width, height and type,
 * writes the result to a save path, and uploads it as a Base64 multipart form field with a cookie.
 * startUpload does the compress, save and encode steps, and stores the Base64 text in the static
 * field AdvancedImageUploadCameraActivity.base64Str. uploadTo then reads that field, so the field
 * must be set first. Each path ends by sending the Handler a MSG_IMG_UPLOAD_DONE message whose obj
 * is a JSONObject with a responseCode.
 */
package com.jalvirex.mobile.account_pa.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.pingan.paphone.utils.Params;
import com.jalvirex.mobile.account_pa.image.AdvancedImageUploadCameraActivity;
import com.jalvirex.mobile.account_pa.tools.PictureUtils;
import com.jalvirex.mobile.account_pa.utils.CommonUtil;
import com.jalvirex.mobile.account_pa.utils.HttpUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 图片上传实现类
 */
public class AdvancedUploadImage extends Thread {
    /**
     * Used only to read the "ownerId" shared preference, which is sent as the channel field.
     */
    private Context context;
    private String cameraUrl;
    //用户id
    private String userId;
    //原始的图片路径
    private String imgOriginPath;
    //保存后的图片路径
    private String imgSavePath;
    //图片上传的宽度
    private int width;
    //图片上传的高度
    private int height;
    //上传的图片类型
    private String fileType;
    /**
     * The constructor replaces this default; the value becomes the value of the cookie named in
     * uploadTo.
     */
    private String coockie = "";
    /**
     * Receives the single result message, so it must belong to a thread that is still running when
     * the upload finishes.
     */
    private Handler mHandler;

    /**
     * img_type is used twice: it goes to the compressor and is also sent as the flist[0].fileType
     * form field. Start the upload with start(), because calling run() directly would block the
     * caller.
     */
    public AdvancedUploadImage(Context context, String cameraUrl, String userId, String strImgPath, String savePath, int width, int height, String img_type, Handler mhandler, String coockie) {
        this.context = context;
        this.cameraUrl = cameraUrl;
        this.userId = userId;
        this.imgOriginPath = strImgPath;
        this.imgSavePath = savePath;
        this.width = width;
        this.height = height;
        this.fileType = img_type;
        this.mHandler = mhandler;
        this.coockie = coockie;
    }

    @Override
    public void run() {
        startUpload();
    }


    /**
     * Builds a result with the keys wrapped, base64 and responseCode. On any exception,
     * responseCode becomes "-119", base64 becomes empty and wrapped holds a string instead of a
     * JSONObject.
     */
    private void uploadTo() {
        // A new UUID for each request makes it unlikely that the boundary text appears inside a
        // field value.
        String BOUNDARY = UUID.randomUUID().toString();
        String PREFIX = "--";
        String LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";
        String CHARSET = "UTF-8";
        JSONObject jsJson = new JSONObject();
        OutputStream outputSteam = null;
        InputStream inStream = null;
        BufferedReader reader = null;
        try {
            // Every header below must be set before getOutputStream(), because HttpURLConnection
            // rejects request properties once it is connected.
            HttpURLConnection urlConnection = HttpUtil.getInstance(cameraUrl);

            Log.e("shadowfaxghh", "上传图片：-------------" + "url=" + cameraUrl);

            //设置超时时间
            urlConnection.setConnectTimeout(10000);
            // Timeouts are 10 s to connect and 100 s to read, which leaves room for a large Base64
            // body to be processed.
            urlConnection.setReadTimeout(100000);
            urlConnection.setRequestProperty("Cookie", "sis_oas_user_ticket_$" + "=" + coockie);
            urlConnection.setRequestProperty("Charset", CHARSET);//设置编码
            urlConnection.setRequestProperty("connection", "keep-alive");
            // The boundary in this header must match the delimiters written in the body below.
            urlConnection.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);


            Params params = new Params();
            params.put("flist[0].fileType", fileType);
            // Reads the static text that startUpload encoded just before calling this method.
            params.put("flist[0].base64Data", AdvancedImageUploadCameraActivity.base64Str.toString());
            params.put("channel", CommonUtil.getSpString(context, "ownerId", "jykh"));
            params.put("userId", userId);

            outputSteam = urlConnection.getOutputStream();
            //把参数加入到请求当中
            Iterator<String> itera = params.keys();
            // Only String values are written. Each part looks like --BOUNDARY, a
            // Content-Disposition line naming the key, an empty line, the value, and then CRLF.
            while (itera.hasNext()) {
                String key = itera.next();
                Object value = params.getObject(key);
                if (value instanceof String) {
                    StringBuilder str = new StringBuilder();
                    str.append(PREFIX).append(BOUNDARY).append(LINE_END);
                    str.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(LINE_END);
                    str.append(LINE_END);
                    str.append(value);
                    str.append(LINE_END);
                    // getBytes() uses the platform default charset, which is UTF-8 on Android.
                    outputSteam.write(str.toString().getBytes());
                }
            }
            // The closing delimiter is --BOUNDARY-- with a trailing CRLF; the server needs it to
            // know the body has ended.
            final byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
            outputSteam.write(end_data);
            //发送请求内容
            outputSteam.flush();
            // Closing the stream ends the request body, so the response can be read next.
            outputSteam.close();
            //获取返回的结果
            inStream = urlConnection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line breaks, and the lines are joined into one string before JSON
            // parsing.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            inStream.close();

            //创建一个返回的json对象
            String result = builder.toString();
            // If the response is not a JSON object with a responseCode, a JSONException is thrown
            // and the "-119" path runs.
            JSONObject jsonObject = new JSONObject(result);
            Log.e("shadowfaxghh", result);
            jsJson.put("wrapped", jsonObject);
            // For example, a responseCode of "0" returns the image as "data:image/jpg;base64,...";
            // any other code returns an empty base64.
            if ("0".equals(jsonObject.getString("responseCode"))) {
                jsJson.put("base64", "data:image/jpg;base64," + AdvancedImageUploadCameraActivity.base64Str);
            } else {
                jsJson.put("base64", "");
            }
            jsJson.put("responseCode", jsonObject.getString("responseCode"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("shadowfaxghh", "保存图片：-------------异常信息: " + e.getMessage());
            try {
                // The stack trace is embedded as responseMsg in this hand-built text.
                String msg_obj = "{\"responseMsg\":\"" + Log.getStackTraceString(e) + "\",\"responseCode\":\"-119\"}";
                jsJson.put("responseCode", "-119");
                jsJson.put("wrapped", msg_obj);
                jsJson.put("base64", "");
            } catch (Exception exp) {
                exp.printStackTrace();
                Log.e("shadowfaxghh", "保存图片：-------------异常信息: " + exp.getMessage());
            }
        } finally {
            // Close failures are only logged, so they cannot stop the result message below.
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (outputSteam != null) {
                    outputSteam.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                Log.e("shadowfaxghh", Log.getStackTraceString(e));
            }
            //把结果发送给handler
            Message msg = mHandler.obtainMessage();
            msg.what = AdvancedImageUploadCameraActivity.MSG_IMG_UPLOAD_DONE;
            msg.obj = jsJson;
            mHandler.sendMessage(msg);
        }
    }

    /*
     *
     *开始上传图片
     */
    public void startUpload() {
        try {
            /**
             * 将原始图片进行压缩后保存
             *
             */
            byte[] photoBytes = PictureUtils.getSmallBitmapBytes(imgOriginPath, width, height, fileType);
            // When compression yields null, nothing is saved or uploaded and the handler gets
            // the failure code "-119".
            if (photoBytes != null) {
                // saveBitmapFromBytes logs its own I/O errors, so the upload still goes ahead if
                // the save fails.
                saveBitmapFromBytes(photoBytes);
                Log.e("shadowfaxghh", "保存图片：-------------最终要上传的图片: " + imgSavePath);
                // The static field is shared with the activity, and uploadTo reads it; NO_WRAP
                // keeps the Base64 text on a single line.
                AdvancedImageUploadCameraActivity.base64Str = "";
                AdvancedImageUploadCameraActivity.base64Str = Base64.encodeToString(photoBytes, Base64.NO_WRAP);
                Log.e("shadowfaxghh", "保存图片：-------------上传图片的base64字节数:  " + AdvancedImageUploadCameraActivity.base64Str.toString().length());
                //把图片上传到服务器
                uploadTo();
                // Returning here keeps the failure message below from also being sent, since
                // uploadTo has already reported.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("shadowfaxghh", String.valueOf(e.getMessage()));
        }
        // Reached when compression returns null or a step before the upload throws. The object has
        // only responseCode "-119", with no wrapped or base64 keys.
        mHandler.sendMessage(mHandler.obtainMessage(AdvancedImageUploadCameraActivity.MSG_IMG_UPLOAD_DONE, new JSONObject(Collections.singletonMap("responseCode", "-119"))));
    }

    //把获得到的字节流保存到文件
    public void saveBitmapFromBytes(byte[] pDatas) {
        Log.e("shadowfaxghh", "保存图片：-------------图片字节数1: " + pDatas.length);
        // Copies the bytes in 10 KB chunks. For 25,000 bytes the reads return 10240, 10240 and
        // then 4520.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(pDatas);
        FileOutputStream outStream = null;
        // Only the missing parent directory is created; any existing file at the path is
        // overwritten.
        File foundFile = new File(imgSavePath);
        File parentFile = foundFile.getParentFile();
        //判断父路径是否存在,不存在进行创建操作
        if (!parentFile.exists()) {
            parentFile.mkdir();
        }
        // The finally block closes both streams a second time in case the copy stopped early.
        // Closing a ByteArrayInputStream has no effect, and closing a stream that is already
        // closed is harmless.
        try {
            try {
                //设置需要存储的文件路径在磁盘当中
                outStream = new FileOutputStream(foundFile);
                byte[] buf = new byte[1024 * 10];
                int mark = -1;
                //实现边读边写操作
                while ((mark = inputStream.read(buf)) != -1) {
                    outStream.write(buf, 0, mark);
                }
                outStream.flush();
                //关闭流操作
                outStream.close();
                inputStream.close();
            } catch (FileNotFoundException e) {
                Log.e("shadowfaxghh", Log.getStackTraceString(e));
            } catch (IOException e) {
                Log.e("shadowfaxghh", Log.getStackTraceString(e));
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("shadowfaxghh", Log.getStackTraceString(e));
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Log.e("shadowfaxghh", Log.getStackTraceString(e));
                }
            }
        }
        // Shows the size on disk, to compare with the first log line. File.length() reports 0 if
        // the file was never written.
        Log.e("shadowfaxghh", "保存图片：-------------图片字节数2: " + foundFile.length());
    }
}
