/*
 * Activity with no layout of its own that hosts the user-protocol dialog. When the dialog is
 * dismissed, the stored agreement flag decides the next step: if the user agreed, permissions are
 * checked; if not, the activity finishes and the whole process exits. The permission outcome goes
 * through finishWithCallback, which finishes, submits the result to DyApiImpl and calls the
 * protocol callback if one is set. The result is true when no permission needed requesting, and
 * after a request only when READ_PHONE_STATE was granted.
 */
package com.melvilia.gamesdk.c.view;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.melvilia.gamesdk.component.base.BaseActivity;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.util.PrefsHelper;

public class UserProtocolActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        showUserProtocolDialog();
    }

    private void showUserProtocolDialog() {

        final UserProtocolDialog userProtocolDialog = new UserProtocolDialog(getActivity());
        userProtocolDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                userProtocolDialog.dismiss();
                // The flag is read after the dialog wrote it, so it reflects the button just
                // pressed.
                if(PrefsHelper.getBoolean(getActivity(), PrefsHelper.AGREE_USER_PROTOCOL, false)){
                    requestPermissions(getActivity());
                }
                else{
                    finish();
                    // System.exit(0) ends the entire process, not only this activity.
                    System.exit(0);
                }
            }
        });
        userProtocolDialog.show();
    }

    /**
     * Below Android M, or when all three permissions are already granted, this reports true right
     * away. If any is missing, all three are requested with request code 0 and the answer arrives
     * in onRequestPermissionsResult. An exception during the check also falls through to true.
     */
    private void requestPermissions(Activity activity) {

        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean isNeedPermissions = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                for (int i = 0; i < permissions.length; i++) {
                    if (ActivityCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        isNeedPermissions = true;
                        break;
                    }
                }
                if (isNeedPermissions) {
                    ActivityCompat.requestPermissions(activity, permissions, 0);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finishWithCallback(true);
    }

    /**
     * Only the READ_PHONE_STATE result counts: phone denied with storage granted gives false. The
     * request code is not checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean phoneStateGranted = false;
        try {
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])
                        && grantResults != null
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    phoneStateGranted = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finishWithCallback(phoneStateGranted);
    }

    private void finishWithCallback(boolean granted) {

        // The activity finishes before the SDK and the callback are notified, so the callback runs
        // while this activity is already finishing.
        finish();
        DyApiImpl.getInstance().submitUserProtocol(granted);
        if (DyApiImpl.getInstance().getProtocolCallback() != null) {
            DyApiImpl.getInstance().getProtocolCallback().onResult(granted);
        }
    }

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, UserProtocolActivity.class));
    }
}
