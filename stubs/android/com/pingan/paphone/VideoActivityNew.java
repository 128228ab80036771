// Stand-in for the video-call engine's screen, which is not rebuilt here: it shows the layout it is
// given, moves the PAKHVideoView's listener through create, queue and video, and when the customer
// hangs up (back) returns PAKHVideoSdk.RESULT_CODE with a result made from its extras. Without a
// camera on the device the engine cannot start and returns error 1030 "视频功能异常".
package com.pingan.paphone;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.solvator.video.sdk.PAKHVideoSdk;
import com.solvator.video.sdk.PAKHVideoView;

import org.json.JSONObject;

public class VideoActivityNew extends Activity {

    private final Handler handler = new Handler();
    private boolean videoStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIntent().getIntExtra("layout", 0));
        final PAKHVideoView.VideoStateListener listener = findVideoView(getWindow().getDecorView()).getVideoStateListener();
        listener.onCreate();
        if (Camera.getNumberOfCameras() == 0) {
            end("video_error", 0, null, 1030, "视频功能异常");
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onQueueStart();
            }
        }, 1000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                videoStarted = true;
                listener.onVideoStart();
            }
        }, 3000);
    }

    @Override
    public void onBackPressed() {
        if (videoStarted) {
            end("video_end", 1, "视频见证已结束", -1, null);
        } else {
            end("queue_abandon", 3, "queue abandoned (code 3)", -1, null);
        }
    }

    private void end(String state, int jsCode, String jsResultMsg, int errorCode, String resultMsg) {
        handler.removeCallbacksAndMessages(null);
        Intent data = new Intent();
        try {
            JSONObject result = new JSONObject();
            result.put("state", state);
            result.put("userId", getIntent().getStringExtra("userId"));
            result.put("ownerId", getIntent().getStringExtra("ownerId"));
            data.putExtra("jsJsonResult", result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        data.putExtra("jsCode", jsCode);
        data.putExtra("jsResultMsg", jsResultMsg);
        data.putExtra(PAKHVideoSdk.RET_ERROR_CODE, errorCode);
        data.putExtra("resultMsg", resultMsg);
        setResult(PAKHVideoSdk.RESULT_CODE, data);
        finish();
    }

    private static PAKHVideoView findVideoView(View view) {
        if (view instanceof PAKHVideoView) {
            return (PAKHVideoView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                PAKHVideoView found = findVideoView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
