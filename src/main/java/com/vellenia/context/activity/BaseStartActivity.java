/*
 * Base for a launch screen that runs a consent step, then a location, permission and Bluetooth
 * chain, and finally hands off to the subclass. Any setContentView overload triggers showPy. It
 * shows an agreement dialog only when needShowPy is true, the first locale's country contains "CN"
 * and no consent value is stored; otherwise it goes straight to openBluetooth. openBluetooth
 * either calls goInLogic directly (when openBleThis is false), or requires GPS, then the runtime
 * permissions, then an enabled Bluetooth adapter before calling goInLogic. Returns from the
 * settings and Bluetooth screens come back through onActivityResult, which restarts the chain.
 */
package com.vellenia.context.activity;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.vellenia.net.R;
import com.vellenia.net.util.PrivacyPolicyUserAgreementUtil;
import com.vellenia.net.util.SharedPreferencesUtil;

import java.util.List;
import java.util.Locale;

public abstract class BaseStartActivity extends AppCompatActivity {

    /**
     * Request codes that onActivityResult uses to tell the Bluetooth-enable screen from the
     * location settings screen.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_LOCATION_SETTINGS = 2;

    /**
     * Rebuilt by initPermissions before every request, so subclasses change the list by overriding
     * initPermissions, not by assigning this field.
     */
    protected String[] permissions;
    /**
     * Like openBleThis, this must be set before setContentView, because showPy runs from there.
     */
    protected boolean needShowPy = true;
    protected boolean openBleThis = true ;
    /**
     * Preference key for consent: any non-null stored value counts as accepted.
     */
    private final String key_app_py = "app_py";
    private TextView tvPrivacy;
    private TextView tvUserAgreement;
    /**
     * Kept as a field so that a second setContentView call while the dialog is showing does not
     * create another one.
     */
    private Dialog loadingDialog = null;

    protected void initPermissions(){
        permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        showPy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        showPy();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        showPy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void goAgreement() {
        BaseWebviewActivity.goWebAvtivity(this,1, WebviewSimpleActivity.class);
    }

    protected void goPrivacy() {
        BaseWebviewActivity.goWebAvtivity(this,2, WebviewSimpleActivity.class);

    }

    /**
     * 弹窗申请
     */
    protected void showPy() {
        if (!needShowPy) {
            openBluetooth();
            return;
        }else{
            // Only the first configured locale is checked. A country of "CN" continues to the
            // dialog checks, while "US" skips straight to openBluetooth.
            Locale locale=  getResources().getConfiguration().getLocales().get(0);
            if (!locale.getCountry().contains("CN")) {
                openBluetooth();
                return;
            }
            String temp = SharedPreferencesUtil.getString(key_app_py);
            if (temp != null) {
                openBluetooth();
                return;
            }
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        View dialogView = LayoutInflater.from(this).inflate(R.layout.user_agament_dialog, null);

        RelativeLayout viewRoot = dialogView.findViewById(R.id.dialog_view);

        loadingDialog = new Dialog(this, R.style.loading_dialog);
        loadingDialog.setContentView(viewRoot, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Not cancelable, so the dialog can only close through the accept or decline button.
        loadingDialog.setCancelable(false);

        TextView tvPrivacy = dialogView.findViewById(R.id.view5);
        tvPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goAgreement();
            }
        });
        tvPrivacy = dialogView.findViewById(R.id.view7);
        tvPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPrivacy();
            }
        });
        Button notUse = dialogView.findViewById(R.id.notUseBt);
        notUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining stores nothing, so the dialog appears again on the next launch.
                loadingDialog.dismiss();
                finish();
            }
        });

        Button okUse = dialogView.findViewById(R.id.okBt);
        okUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingDialog.dismiss();
                // Saves the consent key so later launches skip the dialog, and sets the flag
                // BaseApplication checks before starting local logging.
                SharedPreferencesUtil.putString(key_app_py, "1");
                PrivacyPolicyUserAgreementUtil.setAgreeed();
                openBluetooth();
            }
        });
        loadingDialog.show();
    }

    protected void openBluetooth() {
        if(!openBleThis){
            goInLogic();
            return ;
        }
        try {
            // Any exception from the GPS check or the permission request goes to
            // reqPermissionsErr, and the chain stops there.
            if (isGpsEnable()) {
                requestPermissions();
            } else {
                setLocationService();
            }
        } catch (Exception e) {
           reqPermissionsErr(e);
            return;
        }
    }

    protected abstract void reqPermissionsErr(Exception e) ;


    /**
     * Only the GPS provider is checked, so a device with just network location turned on still
     * returns false.
     */
    private boolean isGpsEnable() {
        boolean locationService = false;
        LocationManager manager =
                (LocationManager) getSystemService(LOCATION_SERVICE);
        if (null != manager) {

            locationService = manager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return locationService;
    }


    /**
     * 设置location Service
     */
    private void setLocationService() {
        Toast.makeText(this, getString(R.string.ble_need_gps), Toast.LENGTH_SHORT).show();
        // The 500 ms delay gives the toast time to appear before the settings screen covers it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, REQUEST_LOCATION_SETTINGS);
            }
        }, 500);
    }

    /**
     * 回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the whole chain runs again and, with the adapter now on, reaches goInLogic.
        // Cancelling finishes the screen. Returning from location settings always reruns the
        // chain, so if GPS is still off the user is sent back to settings.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                openBluetooth();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == REQUEST_LOCATION_SETTINGS) {
            openBluetooth();
        }
    }

    /**
     * 申请权限
     */
    private void requestPermissions() {
        initPermissions();
        XXPermissions.with(this)
                .permission(permissions)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        // A partial grant stops the flow here with no further call.
                        if (!allGranted) {
                            return;
                        }
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        } else {
                            goInLogic();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        onPermissionDenied(permissions,doNotAskAgain);
                    }
                });
    }

    protected abstract void onPermissionDenied(List<String> permissions, boolean doNotAskAgain);

    /**
     * 权限检查完成后通知子类处理
     */
    protected abstract void goInLogic();
}
