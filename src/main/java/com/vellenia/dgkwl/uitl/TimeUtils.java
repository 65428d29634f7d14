/*
 * Converts between epoch-millisecond timestamps, Date objects and date strings, and picks Chinese
 * weekday names. Each method builds its own SimpleDateFormat or Calendar, so the default locale
 * and time zone apply, and the methods share no state.
 */
package com.vellenia.dgkwl.uitl;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
	public static String dateFormat_day = "HH:mm";
	public static String dateFormat_month = "MM-dd";

	/**
	 * 将时间戳转为日期：例如：2016.11.11
	 */
	public static String dateToString(long dateTime) {
		// The pattern gives dots between the fields, for example "2016.11.11".
		return dateToString(dateTime, "yyyy.MM.dd");
	}

	public static String dateToString(long dateTime, String format) {
		Date date = new Date(dateTime);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}

	public static String getDateToString(Date time) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String ctime = formatter.format(time);
		return ctime;
	}

	public static String getWeekOfDate(Date dt) {
		String[] weekDays = { "星期天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);

		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes weekDays
		// directly, and Sunday lands on index 0.
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0)
			w = 0;
		return weekDays[w];
	}

	/**
	 * 将2016-09-06格式数据转为20160906
	 */
	public static long getNowTimeByInt(String dateName) {
		long time = 0L;
		// "2016-09-06" becomes "20160906" and then 20160906. Text that is not numeric, or a number
		// above Integer.MAX_VALUE, throws here, and the method returns 0.
		String date = dateName.replace("-", "");
		try {
			time = Integer.valueOf(date);
		}catch (NumberFormatException E){
			E.printStackTrace();
		}

		return time;
	}


	public static Date getTimeLongToDate(long date){

		// This is the inverse of getNowTimeByInt: 20160906 parses as yyyyMMdd to midnight local
		// time on that day, and a parse failure returns null.
		String str=Long.toString(date);


		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

		Date dt=null;
		try {
			dt = formatter.parse(str);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return  dt;
	}


	/**
	 * 获取yyyy-mm-dd日期
	 */
	public static String getYYYYMMDDDate(long time) {

		String date = "";
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			date = formatter.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	public static String getPastDate(int i) {
		Calendar calendar = Calendar.getInstance();
		// The Calendar is lenient, so going below day 1 rolls into the previous year. For example,
		// day 3 minus 5 falls in late December. A negative i gives a future date.
		calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - i);
		Date today = calendar.getTime();

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String result = format.format(today);
		Log.e(null,result);
		return result;
	}


}
