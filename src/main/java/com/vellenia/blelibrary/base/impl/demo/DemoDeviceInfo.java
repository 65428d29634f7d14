/*
 * Demo device state holding a boxed on/off flag, null until set, and a brightness.
 */
package com.vellenia.blelibrary.base.impl.demo;

import com.vellenia.blelibrary.base.impl.BaseDeviceInfo;

public class DemoDeviceInfo extends BaseDeviceInfo {

    public Boolean onoff;
    public int brightness = 0;
}
