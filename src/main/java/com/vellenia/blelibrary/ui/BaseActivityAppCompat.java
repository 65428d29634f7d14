/*
 * Activity base that registers itself as a BaseDevice observer in onCreate and unregisters in
 * onDestroy, so subclasses only implement the IDeviceInfoUpdated callbacks.
 */
package com.vellenia.blelibrary.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.base.interfaces.IDeviceInfoUpdated;

/**
 * Screen that receives the device-info updates of every BaseDevice while it exists.
 */
public abstract class BaseActivityAppCompat<T> extends AppCompatActivity implements IDeviceInfoUpdated<T> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseDevice.addObserver(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so the destroyed screen is no longer among
        // BaseDevice's observers.
        BaseDevice.removeObserver(this);
        super.onDestroy();
    }
}
