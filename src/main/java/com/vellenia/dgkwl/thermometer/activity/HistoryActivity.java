/*
 * Shows one week of temperature records for a user as a line chart, together with the week's
 * highest value, lowest value and warning count. onCreate reads the unit preference and the stored
 * header and creates the chart. thisWeek then asks GetNetData for the records starting at this
 * week's Monday and passes handler for the reply. Message 8 carries a map whose "temperatures"
 * entry is parsed into Temperature objects. SetHeartRateData turns them into chart entries, x
 * labels and the max and min fields, which the handler then uses to size the Y axis, and the week
 * buttons move startDate by seven days and request again.
 */
package com.vellenia.dgkwl.thermometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vellenia.backstage.GetNetData;
import com.vellenia.backstage.entity.Temperature;
import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.activity.MemberActivity;
import com.vellenia.dgkwl.uitl.ChartUtil;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil2;
import com.vellenia.dgkwl.view.BannerHelp;
import com.youth.banner.Banner;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HistoryActivity extends Activity implements
		View.OnClickListener {

	private TextView leftText, titleText, rightText;
	private LineChart heartRateLineChart;
	private LinearLayout chart1_ll;
	private TextView his_hight_tv,his_low_tv,warn_times_tv;
	private String userId;
	private GetNetData getNetData = null;
	private List<Entry> heartRateValues = new ArrayList<Entry>();
	private Date startDate;
	private ImageView headImage;
	private String header;
	private Banner banner;
	private Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
    		case 8:{//体温历史数据返回
                Gson gson = new Gson();
    			// The map value is re-serialized to JSON and parsed with a TypeToken, so Gson
    			// builds a typed List<Temperature> from the untyped map content.
    			String content = gson.toJson(((Map)msg.obj).get("temperatures"));
    			Type temperatureType = new TypeToken<List<Temperature>>(){}.getType();
    			
    			List<Temperature> temperatureList = gson.fromJson(content, temperatureType);
    			
    			// This is checked before the entries are cleared, so it records whether the chart
    			// was showing points from the previous request.
    			boolean isShowLine = !heartRateValues.isEmpty();
    			heartRateValues.clear();
    			// This runs even for an empty list, so the summary texts reset to 0 warnings and
    			// "--" before the early return below.
    			String[] x = SetHeartRateData(temperatureList,7);
    			if (temperatureList.isEmpty()) {
					// With no records, a chart that had points is replaced by a fresh empty one
					// with the default 33 to 42 Celsius range; an already empty chart is left
					// alone.
					if (isShowLine) {
						heartRateLineChart = null;
						chart1_ll.removeAllViews();
						heartRateLineChart = new LineChart(HistoryActivity.this);
						LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
						chart1_ll.addView(heartRateLineChart,params);
						if (isC) {
							ChartUtil.initChart(HistoryActivity.this, heartRateLineChart,42f , 33f, true);
						} else {
							ChartUtil.initChart(HistoryActivity.this, heartRateLineChart,MainActivity.getCtoF(42) , MainActivity.getCtoF(33), true);
						}
					}
					return;
				}
    			
    			// max and min are raw Celsius values. The axis always spans at least 33 to 42 and
    			// widens to whole degrees for outliers: max 38.6 and min 35.2 give 42 and 33,
    			// while max 43.2 gives 44.
    			int maxi = Math.max((int)Math.ceil(max), 42);
    			int mini = Math.min((int)Math.floor(min), 33);
				if (!isC) {
					// The bounds are converted after rounding; the Fahrenheit maximum is rounded up
					// and the minimum truncated, so the axis still holds every point.
					maxi=(int) Math.ceil(MainActivity.getCtoF(maxi));
					mini=(int) MainActivity.getCtoF(mini);
				}
    			// There is one label per whole unit, so 42 - 33 gives 9 labels.
    			heartRateLineChart.getAxisLeft().setLabelCount(maxi - mini);
    			heartRateLineChart.getAxisLeft().setAxisMaximum(maxi);//设置Y轴最大值
    			heartRateLineChart.getAxisLeft().setAxisMinimum(mini);//设置Y轴最小值
    			ChartUtil.notifyDataSetChanged(heartRateLineChart,heartRateValues,null,null,x,HistoryActivity.this);
    			break;
    			}
    		}
    	};
	};
    /**
     * isC, max and min are written by onCreate and SetHeartRateData before the handler reads them.
     */
    boolean isC = true;
    float max = -100.0f;
    float min = 1000.0f;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_thermometer);
		// The unit is read before initView, which chooses the chart's initial range from it.
		isC = SharedPreferencesUtil.getUnit(this);
		header = SharedPreferencesUtil2.getString(this,"headerStr");
		getNetData = new GetNetData(this);
		init();
		initView();
		Intent intent = getIntent();
		if (intent != null) {
			// userId comes from the launching intent and is sent with every week request.
			userId= intent.getStringExtra("userId");
			thisWeek();
			String name =  intent.getStringExtra("name");
			if (name != null && !name.equals("")) {
				leftText.setText("("+name+")");
			}else{
				leftText.setText("("+getResources().getString(R.string.oneself)+")");
			}
		}
	}
	
	public static Date getThisWeekMonday(Date date) {
		Calendar cal = Calendar.getInstance();
		// DAY_OF_WEEK 1 is Sunday. Without the step back, MONDAY minus day would be 2 - 1 = +1 and
		// land on the following Monday. From Saturday it is 2 - 7 = -5, so a Sunday moves back 6
		// days in total.
		cal.setTime(date);
		// 判断要计算的日期是否是周日，如果是则减一天计算周六的，否则会出问题，计算到下一周去了
		if (Calendar.SUNDAY == cal.get(Calendar.DAY_OF_WEEK)) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		// 周一表示一周的开始
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		// 获取给定任意时间在本周的周几的时间点
		int day = cal.get(Calendar.DAY_OF_WEEK);
		// 获取本周一时间的日期
		cal.add(Calendar.DATE, cal.getFirstDayOfWeek() - day);
		// The input's time of day is kept; thisWeek passes a date already truncated to midnight.
		return cal.getTime();
	}

	private void init() {
		leftText = ((TextView) findViewById(R.id.left_text));
		titleText = ((TextView) findViewById(R.id.title_text));
		rightText = ((TextView) findViewById(R.id.right_text));
		banner = (Banner) findViewById(R.id.banner);
		BannerHelp.setBanner(banner,this);
		headImage = ((ImageView) findViewById(R.id.head_image));
		headImage.setVisibility(View.VISIBLE);
		
		chart1_ll = (LinearLayout) findViewById(R.id.chart1_ll);
		heartRateLineChart = new LineChart(this);
		LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		chart1_ll.addView(heartRateLineChart,params);
		
		his_hight_tv=(TextView) findViewById(R.id.his_hight_tv);
		his_low_tv=(TextView) findViewById(R.id.his_low_tv);
		warn_times_tv=(TextView) findViewById(R.id.warn_times_tv);
	}

	private void initView() {
		Drawable drawable = getResources().getDrawable(R.mipmap.back);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		leftText.setText(" ");
		headImage.setVisibility(View.INVISIBLE);
		
		leftText.setCompoundDrawables(drawable, null, null, null);
		titleText.setText(getResources().getString(R.string.record));
		rightText.setText(getResources().getString(R.string.check_others));
		leftText.setOnClickListener(this);
		titleText.setOnClickListener(this);
		rightText.setOnClickListener(this);
		findViewById(R.id.last_week).setOnClickListener(this);
		findViewById(R.id.this_week).setOnClickListener(this);
		findViewById(R.id.next_week).setOnClickListener(this);

		if (isC) {
			ChartUtil.initChart(this, heartRateLineChart,42f , 33f, true);
		} else {
			ChartUtil.initChart(this, heartRateLineChart,MainActivity.getCtoF(42) , MainActivity.getCtoF(33), true);
		}
	}

	
	/**
	 * Rebuilds the chart entries from the list. X is the index and Y is the value in the chosen
	 * unit, while max and min track the raw values, and each record with a non-zero level counts
	 * as a warning.
	 */
	public String[] SetHeartRateData(List<Temperature> temperatureList,int maxCount) {
		String[] x = new String[temperatureList.size()];
		// These are sentinels: if max still equals -100 afterwards, the list was empty, and the
		// "--" labels below are used.
		max = -100.0f;
		min = 1000.0f;
		int warnTimes = 0;
		for(int i = 0;i < temperatureList.size();i++){
			Entry entry = new Entry();
			entry.setX(i);
			Temperature temperature = temperatureList.get(i);
			if (isC) {
				entry.setY(temperature.getTempValue());
			}else{
				entry.setY(MainActivity.getCtoF(temperature.getTempValue()));
			}
			heartRateValues.add(entry);
			// Characters 5 through 15 of createTime become this point's x-axis label.
			x[i] =  temperature.getCreateTime().substring(5,16);
			if (temperature.getTempValue() > max) {
				max = temperature.getTempValue();
			}
			if (temperature.getTempValue() < min) {
				min = temperature.getTempValue();
			}
			if (temperature.getLevel()!=0) {
				warnTimes++;
			}
		}
		warn_times_tv.setText(warnTimes+getString(R.string.ci));
		if (max!=-100.0f) {
			his_hight_tv.setText(MainActivity.getUnit(this, max));
			his_low_tv.setText(MainActivity.getUnit(this, min));
		}else{
			his_hight_tv.setText("-- "+MainActivity.getUnit(this));
			his_low_tv.setText("-- "+MainActivity.getUnit(this));
		}
		return x;
		
	}
	private void thisWeek(){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		try {
			// Formatting and reparsing with yyyyMMdd drops the time of day, leaving local midnight
			// of today.
			startDate = simpleDateFormat.parse(simpleDateFormat.format(new Date()));
		} catch (ParseException e) {
		}
		startDate = getThisWeekMonday(startDate);
		Toast.makeText(this, getString(R.string.loading_text), Toast.LENGTH_LONG).show();
		getNetData.GetThermomerterAllData(header, userId, startDate, handler);
	}
	
	/**
	 * The shift starts from the current startDate, which thisWeek set to a Monday, so ±7 keeps
	 * requests aligned to Mondays.
	 */
	private void offsetWeek(int day){
		Calendar c = Calendar.getInstance();
		c.setTime(startDate);
		c.add(Calendar.DAY_OF_MONTH, day);
		startDate = c.getTime();
		Toast.makeText(this, getString(R.string.loading_text), Toast.LENGTH_LONG).show();
		getNetData.GetThermomerterAllData(header, userId, startDate, handler);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_text:
			this.finish();
			break;
		case R.id.title_text:
			break;
		case R.id.right_text://检查他人
			// Opens the member list with both thermometer flags set.
			Intent intent = new Intent(this,MemberActivity.class);
			intent.putExtra("isThermomererHis", true);
			intent.putExtra("isThermomerer", true);
			startActivity(intent);
			break;
		case R.id.last_week://上周
			offsetWeek(-7);
			break;
		case R.id.this_week://本周
			thisWeek();
			break;
		case R.id.next_week://下周
			offsetWeek(7);
			break;
		}
	}
}
