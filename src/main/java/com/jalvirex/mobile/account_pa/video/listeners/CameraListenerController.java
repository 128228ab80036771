/*
 * Routes clicks on the camera, video and certificate screens to navigation or upload actions.
 * register attaches this object as the click listener only for one listen type, and onClick
 * dispatches on the view id, casting getContext() to the activity type that button lives on. The
 * confirm button shows a wait dialog, adds a funcNo and the captured file to the camera activity's
 * Parameter, and starts NetCallBack.uploadImage on the task scheduler; NetCallBack's message
 * callback later dismisses that dialog. Any view whose id matches no case is treated as a photo
 * button and opens CameraActivity from its tag.
 */
package com.jalvirex.mobile.account_pa.video.listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jalvirex.adf.activitys.BasicActivity;
import com.jalvirex.adf.core.Parameter;
import com.jalvirex.adf.listeners.ListenerControllerAdapter;
import com.jalvirex.adf.ui.DialogFrame;
import com.jalvirex.mobile.account_pa.R;
import com.jalvirex.mobile.account_pa.Temp;
import com.jalvirex.mobile.account_pa.activitys.CameraActivity;
import com.jalvirex.mobile.account_pa.activitys.HomeActivity;
import com.jalvirex.mobile.account_pa.activitys.PromptActivity;
import com.jalvirex.mobile.account_pa.activitys.VideoCertificateSetupActivity;
import com.jalvirex.mobile.account_pa.video.callback.NetCallBack;

public class CameraListenerController extends ListenerControllerAdapter implements View.OnClickListener {

	@Override
	public void register(int listenType, View view) {
		// Any other listen type leaves the view without a listener.
		switch (listenType) {
		// 点击事件
		case 7974913:
			view.setOnClickListener(this);
			break;
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.img_back:
				BasicActivity activity2 = (BasicActivity) getContext();
				activity2.finish();
				break;
			case R.id.but_do_cancel:
				BasicActivity activity = (BasicActivity) getContext();
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
				break;
			case R.id.but_do_ok:
				CameraActivity cactivity = (CameraActivity) getContext();
				// Not dismissed here; the upload's message callback closes it on both success and
				// failure.
				new DialogFrame(getContext()).waitDialog("请稍等...", "影像上传中.", false);
				Parameter param = cactivity.getParameter();
				// img_type "3" selects funcNo 501526; every other value selects 501525.
				if(cactivity.getParameter().getString("img_type").equals("3")){
					param.addParameter("funcNo", "501526");
				}else{
					param.addParameter("funcNo", "501525");
				}
				// The FileBody becomes the file part in uploadTo, while the other String entries
				// are sent as plain form fields.
				param.addParameter("img_data", cactivity.getFileBody());
				getTaskScheduler().start(new NetCallBack().uploadImage(param));
				break;
			case R.id.but_goto_video:
				Intent intent = new Intent(getContext(),PromptActivity.class);
				getContext().startActivity(intent);
				break;
			case R.id.but_certificate_setup:		
				VideoCertificateSetupActivity vc=(VideoCertificateSetupActivity)getContext();
				vc.setSetupPrompt("证书已成功安装到您的手机!");
				vc.setVideoFinalVisiable(View.VISIBLE);
				break;
			case R.id.but_video_final:
				BasicActivity basicActivity=(BasicActivity) getContext();
				Intent  homeIntent = new Intent(basicActivity,HomeActivity.class);
				homeIntent.putExtra("finish", "finish");
				// Set before HomeActivity starts so the static value is in place when that screen
				// runs.
				Temp.TEMP = "1";
				basicActivity.startActivity(homeIntent);
				break;
			case R.id.but_downloadcode_ready:
				Intent downcodeIntent=new Intent(getContext(),VideoCertificateSetupActivity.class);
				getContext().startActivity(downcodeIntent);
				break;
				
			case R.id.but_reload_code:
				DialogFrame df = new DialogFrame(getContext());
				df.prompt("下载码已发送至您的手机!");
				break;
			case R.id.but_prompt_ready:
				break;
			default:
				// Any unlisted id must carry a Parameter tag holding an Integer CAMERA_TYPE and a
				// PHOTO_TYPE string, or the cast or unboxing throws; the camera is started for
				// result with request code 3.
				Parameter parameter = (Parameter) view.getTag();
				int camera_type = (Integer) parameter.getObject("CAMERA_TYPE");
				String photo_type = parameter.getString("PHOTO_TYPE");
				Intent ci = new Intent(getContext(), CameraActivity.class);
				ci.putExtra("CAMERA_TYPE", camera_type);
				ci.putExtra("PHOTO_TYPE", photo_type);
				((BasicActivity) getContext()).startActivityForResult(ci, 3);
				break;
		}
	}



}
