/*
 * Checks, requests and sorts runtime permissions. requestPermissions asks the system, first
 * showing a one-button rationale dialog when any permission needs it. The activity's result is
 * then passed to onRequestPermissionsResult, which splits the permissions by grant result and
 * notifies every receiver that implements PermissionCallbacks. somePermissionPermanentlyDenied is
 * meant for after a denial, to tell whether the system dialog will still appear.
 */
package com.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限：检查、申请，并把结果分为已授予和被拒绝两组交给回调
 */
public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * True only if every listed permission is granted; an empty list gives true.
     */
    public static boolean hasPermissions(Context context, List<String> perms) {
        for (String perm : perms) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 需要向用户解释时先显示 rationale，确认后再向系统申请
     */
    public static void requestPermissions(final Activity activity, String rationale, final int requestCode,
                                          final String... perms) {
        // One permission needing an explanation is enough to show the rationale once for the whole
        // set.
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale |= activity.shouldShowRequestPermissionRationale(perm);
        }
        if (!showRationale) {
            activity.requestPermissions(perms, requestCode);
            return;
        }
        // The dialog cannot be cancelled and has only a confirm button, so the system request
        // always follows once the user taps it.
        new AlertDialog.Builder(activity).setMessage(rationale).setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermissions(perms, requestCode);
                    }
                }).show();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // Receivers that do not implement PermissionCallbacks are skipped without error.
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                PermissionCallbacks callbacks = (PermissionCallbacks) receiver;
                // Granted is reported only when nothing was denied. A mixed result reaches
                // onPermissionsDenied with just the denied ones. An empty result, as when the
                // request is interrupted, reaches neither callback.
                if (!granted.isEmpty() && denied.isEmpty()) {
                    callbacks.onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    callbacks.onPermissionsDenied(requestCode, denied);
                }
            }
        }
    }

    /**
     * 用户选择了“不再询问”：被拒绝且系统不再显示解释
     */
    public static boolean somePermissionPermanentlyDenied(Activity activity, List<String> perms) {
        // Any single permission without a rationale makes this true. The rationale flag is also
        // false for a permission that was never requested, so call this only for permissions just
        // reported denied.
        for (String perm : perms) {
            if (!activity.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }
}
