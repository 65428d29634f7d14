/*
 * Launch screen that only supplies BaseStartActivity's hooks: toasts for permission errors and for
 * denial, and the hand-off to LoginActivity.
 */
package com.vellenia.dgkwl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.vellenia.context.activity.BaseStartActivity;
import com.vellenia.dgkwl.R;

import java.util.List;

/**
 * Launch screen: setContentView starts BaseStartActivity's consent, location, permission and
 * Bluetooth chain, which ends in goInLogic.
 */
public class WelcomeActivity extends BaseStartActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }

    @Override
    protected void reqPermissionsErr(Exception e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPermissionDenied(List<String> permissions, boolean doNotAskAgain) {
        // The same message shows whether or not the user chose not to be asked again.
        Toast.makeText(this, R.string.permissions_text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void goInLogic() {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing keeps the launch screen out of the back stack, so Back from the login screen
        // does not return here.
        finish();
    }
}
