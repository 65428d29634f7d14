/*
 * Receives thermometer events: a live temperature with its measurement state, a calibration reply
 * carrying two float values, and a success notice; ReturnResult only declares integer codes 1 to
 * 7.
 */
package com.vellenia.dgkwl.device.imlp;

public interface ThermometerCommandCallback {

	/**
	 * 设备发回实时数据
	 * @param temperature 温度
	 * @param state 测量状态
	 */
	public void thermometerBack(float temperature ,int state);
	/**
	 * 校准
	 * @param hiValue 高温报警值
	 * @param lowValue 低温报警值
	 */
	public void settingBack(float hiValue ,float lowValue);
	
	/**
	 * 操作成功
	 */
	public void SuccessBack();
	
	class ReturnResult{
		public static final int ERR1 = 1;
		public static final int ERR2 = 2;
		public static final int ERR3 = 3;
		public static final int ERR4 = 4;
		public static final int ERR5 = 5;
		public static final int ERR6 = 6;
		public static final int ERR7 = 7;
	}
}
