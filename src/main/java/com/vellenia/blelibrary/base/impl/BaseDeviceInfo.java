package com.vellenia.blelibrary.base.impl;

/**
 * 你的设备的参数或者看自己的需求  如果没有参数可以继承这个类 用来统一自定义设备的命名
 */
public abstract class BaseDeviceInfo {
}
