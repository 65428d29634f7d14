/*
 * Receives device events: a real-time data string, the end of a measurement with its result, hr
 * and hrv values, invalid data, success, and an abnormal state given as an integer type.
 */
package com.vellenia.dgkwl.device.imlp;

public interface CommandCallback {

	/**
	 * 设备发回实时数据
	 */
	public void getRealTimeData(String realTimeData);

	/**
	 * 测量结束
	 */
	void MeasurementEnd(int measurementResult,int hr,int hrv);
	
	/**
	 * 返回非法数据
	 */
	public void ReturnsInvalid();
	/**
	 * 操作成功
	 */
	public void SuccessBack();
	
	/**
	 * 异常
	 */
	public void AbnormalTest(int type);
	
	/**
	 * Holds integer error codes 1 to 7, each described by its own comment.
	 */
	class ReturnResult{
		/**数字错误*/
		public static final int ERR1 = 1;
		/**没有佩戴指套*/
		public static final int ERR2 = 2;
		/**数据离散*/
		public static final int ERR3 = 3;
		/**心率过低不能进行测量*/
		public static final int ERR4 = 4;
		/**电池电量低于30%*/
		public static final int ERR5 = 5;
		/**指夹正在放电，禁止测量*/
		public static final int ERR6 = 6;
		/**mcu重启*/
		public static final int ERR7 = 7;
	}
}
