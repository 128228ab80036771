/*
 * Forwards activity resume and pause and custom events to two analytics SDKs, TCAgent and
 * AnalyticsAgent. Each SDK is gated by its own GlobalControlConfig flag, read at call time, so
 * changing a flag takes effect on the next call. Each forwarded call is also logged at error level
 * under TAG.
 */
package com.jalvirex.mobile.account_pa;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.pingan.pazq.analytics.AnalyticsAgent;
import com.tendcloud.tenddata.TCAgent;

public class PinganAppMonitor {

    /**
     * Public, static and non-final, so any code can change the log tag for all instances at once.
     */
    public static String TAG = "Shadow";

    /**
     * Call from an activity's onResume and pair it with monitorOnPause from onPause, as
     * SplashActivity does, so each enabled SDK sees matching resume and pause calls for that
     * activity.
     */
    public void monitorOnResume(Activity activity){
        if (GlobalControlConfig.Is_Open_Kanyan) {
        }
        if (GlobalControlConfig.Is_Open_TalkingData) {
            Log.e(TAG, "TalkingData:" + activity.getLocalClassName() + "OnResume");
            TCAgent.onResume(activity);
        }
        if (GlobalControlConfig.Is_Open_Pingan_Analysis) {
            Log.e(TAG, "Pingan_Analysis:" + activity.getLocalClassName() + "OnResume");
            AnalyticsAgent.onResume(activity);
        }
    }

    public void monitorOnPause(Activity activity){
        if (GlobalControlConfig.Is_Open_Kanyan) {
        }
        if (GlobalControlConfig.Is_Open_TalkingData) {
            Log.e(TAG, "TalkingData:" + activity.getLocalClassName() + "OnPause");
            TCAgent.onPause(activity);
        }
        if (GlobalControlConfig.Is_Open_Pingan_Analysis) {
            Log.e(TAG, "Pingan_Analysis:" + activity.getLocalClassName() + "OnPause");
            AnalyticsAgent.onPause(activity);
        }
    }

    /**
     * Sends the same eventId and label to every enabled SDK; the log line prints the Context's
     * toString, not the event id.
     */
    public void monitorOnEvent(Context context, String eventId, String label){
        if (GlobalControlConfig.Is_Open_Kanyan) {
        }
        if (GlobalControlConfig.Is_Open_TalkingData) {
            Log.e(TAG, "TalkingData:" + context + "OnEvent");
            TCAgent.onEvent(context, eventId, label);
        }
        if (GlobalControlConfig.Is_Open_Pingan_Analysis) {
            Log.e(TAG, "Pingan_Analysis:" + context + "OnEvent");
            AnalyticsAgent.onEvent(context, eventId, label);
        }
    }
}
