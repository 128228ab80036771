/*
 * Uploads form data and files as one multipart POST and reports the outcome to the web page hosted
 * by the camera screen. uploadImage wraps a Parameter in a scheduler callback; when run, it calls
 * uploadTo with the parameter's "url", copies the returned "wrapped" and "source" strings into a
 * Bundle, and passes them through transferAction to the callback built by uploadMessage. That
 * callback expects a CameraActivity context and, on success, calls imgState on the static
 * CarmeraPlugin.staWebview and finishes the activity. Each uploadTo call builds its own HttpClient
 * and shuts its connection manager down before returning. The result also reads the static
 * CameraActivity.base64Str.
 */
package com.jalvirex.mobile.account_pa.video.callback;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.jalvirex.adf.core.CallBack;
import com.jalvirex.adf.core.MessageAction;
import com.jalvirex.adf.core.Parameter;
import com.jalvirex.adf.invocation.http.HttpRequest;
import com.jalvirex.adf.invocation.http.ResponseCallBack;
import com.jalvirex.adf.invocation.results.DefaultResults;
import com.jalvirex.adf.log.Logger;
import com.jalvirex.adf.ui.DialogFrame;
import com.jalvirex.mobile.account_pa.activitys.CameraActivity;
import com.jalvirex.mobile.account_pa.phonegap.plugins.CarmeraPlugin;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CordovaWebView;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetCallBack {

	 /**
	  * Used both as the request content charset and to decode the response bytes into text.
	  */
	 String charSet = "utf-8";
	/**
	 * 创建单独的httpclient方法：将httpclient与方法绑定在一块 任务http请求，receiver，message都在这个类里进行处理
	 */
	public HttpClient getHttpClient() {
		
		// Builds a new client on every call with HTTP/1.1, this charset and Expect: 100-continue,
		// so the multipart body is held back until the server accepts the request headers.
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, charSet);
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpProtocolParams
				.setUserAgent(params,
						"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");

		// 设置获取连接的最大等待时间
		ConnManagerParams.setTimeout(params, 1000);
		// 设置连接超时时间
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		// 设置读取超时时间
		HttpConnectionParams.setSoTimeout(params, 50000);
		
		// 设置我们的HttpClient支持HTTP和HTTPS两种模式
		SchemeRegistry schReg = new SchemeRegistry();
		// Both schemes use their default ports, so URLs without an explicit port resolve to 80 or
		// 443.
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// 使用线程安全的连接管理来创建HttpClient
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
		// The connection manager belongs to this client alone, so the caller must shut it down
		// when done, as uploadTo does in its finally block.
		HttpClient customerHttpClient = new DefaultHttpClient(conMgr, params);
		
		return customerHttpClient;
		
	}

	/**
	 * 上传文件
	 */

	public HashMap<String, String> uploadTo(String url, Parameter args, ResponseCallBack callBack) {

		// Both "wrapped" and "source" are filled on the success path and again in the catch block,
		// which replaces any values the try block had already written.
		HashMap<String, String> data = new HashMap<String, String>();
		String result;
		HttpPost httpPost = null;
		HttpClient httpclient = null;
		
			try {
			// Starts as the success envelope; a non-200 status overwrites both fields below.
			JSONObject json = new JSONObject();
			json.put("errorInfo", "文件上传成功");
			json.put("errorNo", "0");
			// 控制连接超时时间
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 50000);
			
			httpclient = getHttpClient();
			
			// Builds a cookie such as "JSESSIONID=abc;clientinfo=xyz" from the two session entries
			// in args.
			StringBuilder sbCookie = new StringBuilder();
			sbCookie.append("JSESSIONID=").append(args.getString("jsessionid"));
			sbCookie.append(";");
			sbCookie.append("clientinfo=").append(args.getString("clientinfo"));
			
			httpPost = new HttpPost(url);
			httpPost.addHeader(new BasicHeader("Cookie", sbCookie.toString()));
			
			MultipartEntity mulentity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			//将parameter中的参数添加到MultipartEntity中
			Iterator<String> itera = args.keys();
			// Every entry in args becomes a part, including url, jsessionid and clientinfo; String
			// values are trimmed, and any other value is cast to FileBody, so a value of another
			// type throws ClassCastException and ends in the catch block.
			while(itera.hasNext()){
				String key =itera.next();
				Object value = args.getObject(key);
				if(value instanceof String){
					mulentity.addPart(key, new StringBody(value.toString().trim()));
				}else{
					FileBody filebody = (FileBody) value;
					mulentity.addPart(key, filebody);
				}
			}
			
			httpPost.setEntity(mulentity);
			//执行请求，返回响应
			HttpResponse response = httpclient.execute(httpPost);
			
			int code = response.getStatusLine().getStatusCode();
			// Any status other than 200, including other 2xx codes, counts as failure; a 500 gives
			// errorNo "500".
			if (code != HttpStatus.SC_OK) {
				json.put("errorInfo", "文件上传失败");
				json.put("errorNo", String.valueOf(code));
			}
			
			// The body is read in full before abort so the bytes stay available after the
			// connection is released.
			byte[] buffer = EntityUtils.toByteArray(response.getEntity());
			// The callback runs on this thread before the result map is built; uploadImage passes
			// null, so this is skipped on that path.
			if (callBack != null) {
				if (code == HttpStatus.SC_OK) {
					callBack.handler(new Object[] { buffer });
				} else {
					callBack.exception(code, new Object[] { buffer });
				}
			}
			httpPost.abort();
			// 将返回值放入json中相应的data属性
			json.put("data", new String(buffer, charSet));

			// wrapped holds the status envelope with the raw response text as its data field.
			result = json.toString();
			
			// 返回内容附加图片的base64编码
			data.put("wrapped", result);
			// The response must be a JSON object; otherwise this throws and the catch block turns
			// the whole result into an error with an empty source.
			JSONObject jsonObject = new JSONObject(new String(buffer, charSet));
			jsonObject.put("base64", CameraActivity.base64Str);
			data.put("source", jsonObject.toString());
		} catch (Exception e) {
			// The stack trace is quoted into errorInfo so the envelope stays valid JSON; errorNo
			// is the fixed string "-119".
			result = "{\"errorInfo\":"+JSONObject.quote(Log.getStackTraceString(e))+",\"errorNo\":\"-119\"}";
			Logger.info(HttpRequest.class, "HttpFactory.uploadFile", e);
			if (httpPost != null) {
				httpPost.abort();
			}
			data.put("wrapped", result);
			data.put("source", "");
			
		} finally {
			if (httpclient != null) {
				// Runs on both paths and closes every connection opened by this call's own
				// manager.
				httpclient.getConnectionManager().shutdown();
			}
		}
		
		return data;
	}
	
	

	
	/**
	 * 发送图片数据
	 */
	public CallBack.MessageCallBack uploadMessage() {
		return new CallBack.MessageCallBack() {
			@Override
			public void handler(Context ctx, int action, Bundle args) {
				
				// "result" carries the wrapped envelope from uploadTo; DefaultResults parses it,
				// and an errorCode of 0 takes the success branch.
				String resultStr = args.getString("result");
				DefaultResults result = new DefaultResults(resultStr);
				// The context must be a CameraActivity, or this cast throws.
				CameraActivity activity = (CameraActivity)ctx;
				DialogFrame dialog = new DialogFrame(activity);
				if (result.errorCode() == 0) {
					//成功时将返回的参数传给h5并解开等待框，然后关闭照相界面；失败时弹出提示框
					try {
						String img_type = activity.getParameter().getString("img_type");
						
						CordovaWebView webview = CarmeraPlugin.staWebview;
						// Both arguments are quoted with JSONObject.quote so the JavaScript
						// receives string literals, with source being the response JSON plus the
						// base64 image.
						webview.sendJavascript("imgState(" + JSONObject.quote(img_type) + "," + JSONObject.quote(args.getString("source")) + ")");
						
						dialog.unWaitDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Outside the try, so the camera screen closes even when the JavaScript call
					// or dialog dismissal throws.
					activity.finish();
				} else {
					try {
						dialog.unWaitDialog();
						// Every nonzero error code shows the same alert and leaves the camera
						// screen open for another try.
						dialog.alert("错误", "网络连接超时，请重新上传", null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		};
	}
	
	/**
	 * 图片上传
	 */
	public CallBack.SchedulerCallBack uploadImage(final Parameter param) {
		return new CallBack.SchedulerCallBack() {
			@Override
			public void handler(MessageAction messageAction) {
				String url = param.getString("url");
				// No ResponseCallBack is given, so the outcome reaches the page only through the
				// Bundle sent below.
				HashMap<String, String> result = uploadTo(url, param, null);
				Bundle bundle = new Bundle();
				bundle.putString("result", result.get("wrapped"));
				bundle.putString("source", result.get("source"));
				// Hands the bundle to uploadMessage's callback; that handler does not read the
				// action value 1.
				messageAction.transferAction(1, bundle, uploadMessage());
			}
		};
	}
}
