/*
 * Lets the user pick a temperature calibration offset and the display unit for the connected
 * thermometer. onCreate builds the views, then takes the device from the application and registers
 * a callback that shows each live reading minus the static offset ThermometerDevice.jiaozhun. The
 * wheel holds 61 offsets from -3.0 to 3.0 Celsius. The chosen index is kept in settingIndex and is
 * applied only when the calibrate button stores it both in preferences and in the static field.
 * finish reports RESULT_OK when the unit differs from the one at start.
 */
package com.vellenia.dgkwl.thermometer.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.application.BleApplication;
import com.vellenia.dgkwl.device.ThermometerDevice;
import com.vellenia.dgkwl.device.imlp.ThermometerCommandCallback;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil2;

import java.util.ArrayList;
import java.util.List;

public class CalibrationActivity extends Activity implements View.OnClickListener{

	private RadioButton unit_c,unit_f;
	private TextView leftText, titleText, rightText;
	private ThermometerDevice device;
	private int settingIndex;
	private float currValue;
	private TextView cali_thermometer_tv,curr_thermometer_tv;
    private boolean oldUnit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibration_thermometer);
		init();
		initView();
		// initView has already run by now, so oldUnit is set even when finish is called below for
		// a missing device.
		BleApplication bleApp = (BleApplication) this.getApplication();
		this.device = (ThermometerDevice) bleApp.getMeasureDevice();
		if (this.device == null) {
			Toast.makeText(this, getString(R.string.un_device), Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
		// The callback is attached only after the null check, so it is never registered without a
		// device.
		this.device.setCommandCallback(callback);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// If onCreate finished early because no device was found, device is null here and the
		// resulting NullPointerException is swallowed by the empty catch.
		try {
			this.device.removeCommandCallback(callback);
		} catch (Exception e) {
		}
	}

	private ThermometerCommandCallback callback = new ThermometerCommandCallback() {
		@Override
    	public void thermometerBack(float temperature ,int state) {
    		// The reported temperature is shown minus the current static offset, so saving a new
    		// offset changes later readings at once; for example, 36.8 with an offset of 0.3 is
    		// passed to MainActivity.getUnit as 36.5.
    		currValue= temperature-ThermometerDevice.jiaozhun;
    			curr_thermometer_tv.setText(MainActivity.getUnit(CalibrationActivity.this, currValue));
    	}
    	
    	@Override
    	public void settingBack(float timer ,float state) {
    	}
    	
    	@Override
    	public void SuccessBack() {
    	}
    };
    
	private void init() {
		this.leftText = ((TextView) findViewById(R.id.left_text));
		this.titleText = ((TextView) findViewById(R.id.title_text));
		this.rightText = ((TextView) findViewById(R.id.right_text));
	}
	
	private void initView() {
		Drawable drawable = getResources().getDrawable(R.mipmap.back);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		leftText.setText(" ");
		leftText.setCompoundDrawables(drawable, null, null, null);
		titleText.setText(getResources().getString(R.string.thermometer_setting));
		rightText.setVisibility(View.GONE);
		leftText.setOnClickListener(this);
		titleText.setOnClickListener(this);

		findViewById(R.id.measure_tv).setOnClickListener(this);
		findViewById(R.id.jiaozhun_btn).setOnClickListener(this);
		findViewById(R.id.cali_thermometer_tv).setOnClickListener(this);
		findViewById(R.id.wheelview_rl).setOnClickListener(this);
		
		curr_thermometer_tv= (TextView) findViewById(R.id.curr_thermometer_tv);
		cali_thermometer_tv= (TextView) findViewById(R.id.cali_thermometer_tv);
		// The offset is kept in Celsius and converted with getCtoFStup only when it is displayed
		// in Fahrenheit.
		if (SharedPreferencesUtil.getUnit(this)) {
			cali_thermometer_tv.setText(ThermometerDevice.jiaozhun+" "+MainActivity.getUnit(this));
		} else {
			cali_thermometer_tv.setText(MainActivity.getCtoFStup(ThermometerDevice.jiaozhun)+" "+MainActivity.getUnit(this));
		}
		
		initWheelView();
		
		
		unit_c = (RadioButton) findViewById(R.id.unit_c);
        unit_f = (RadioButton) findViewById(R.id.unit_f);
        if (SharedPreferencesUtil.getUnit(CalibrationActivity.this)) {
			oldUnit=true;
			unit_c.setChecked(true);
		} else {
			oldUnit=false;
			unit_f.setChecked(true);
		}
        // onCheckedChanged fires both when unit_c is checked and when it is unchecked, so the
        // preference stores true for Celsius and false otherwise. The wheel is then rebuilt in the
        // new unit, which also resets the selection to the zero item.
        unit_c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
             @Override
             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	 SharedPreferencesUtil.saveUnit(CalibrationActivity.this, isChecked);
            	 
            	 if (SharedPreferencesUtil.getUnit(CalibrationActivity.this)) {
         			cali_thermometer_tv.setText(ThermometerDevice.jiaozhun+" "+MainActivity.getUnit(CalibrationActivity.this));
         		} else {
         			cali_thermometer_tv.setText(MainActivity.getCtoFStup(ThermometerDevice.jiaozhun)+" "+MainActivity.getUnit(CalibrationActivity.this));
         		}
            	 initWheelView();
             }
         });
	}
	/**
	 * Maps wheel position 0..60 to a Celsius offset in 0.1 steps: position 0 gives -3.0, 30 gives
	 * 0.0, 45 gives 1.5 and 60 gives 3.0.
	 */
	private float getItemValue(int position) {
		return (float)(position-30)/10;
	}
	final List<Float> mOptionsItems = new ArrayList<>();
	private void initWheelView() {
		// The list is cleared first because the wheel is rebuilt on every unit change and would
		// otherwise keep adding items.
		mOptionsItems.clear();
		WheelView wheel_view =(WheelView) findViewById(R.id.wheelview);

		wheel_view.setCyclic(false);

		boolean isC = SharedPreferencesUtil.getUnit(this);
		int zeroIndex = 0;
		// The 61 items cover positions 0 to 60; in Fahrenheit each Celsius offset is converted
		// with getCtoFStup for display.
		for (int i=0;i<61;i++) {
			float value = getItemValue(i);
			if (!isC) {
				value = MainActivity.getCtoFStup(value);
			}
			mOptionsItems.add(value);
			// The item equal to zero becomes both the initial selection and settingIndex; in
			// Celsius that is position 30, where 0/10 is exactly 0.0. If no converted value equals
			// zero, zeroIndex stays 0 and settingIndex keeps its previous value.
			if (value==0) {
				settingIndex = i;
				zeroIndex = i;
			}
		}
		wheel_view.setAdapter(new ArrayWheelAdapter<Float>(mOptionsItems));
		//初始选中校准值为0的项
		wheel_view.setCurrentItem(zeroIndex);
		wheel_view.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				// Only the index is stored. The label recomputes the Celsius offset from it and
				// converts it for Fahrenheit, so the saved value does not depend on the unit
				// shown.
				settingIndex = index;
				if (SharedPreferencesUtil.getUnit(CalibrationActivity.this)) {
         			cali_thermometer_tv.setText(getItemValue(index)+" "+MainActivity.getUnit(CalibrationActivity.this));
         		} else {
         			cali_thermometer_tv.setText(MainActivity.getCtoFStup(getItemValue(index))+" "+MainActivity.getUnit(CalibrationActivity.this));
         		}
			}
		});
	}
	@Override
	public void finish() {
		// oldUnit was captured in initView; RESULT_OK is set only when the unit preference changed
		// on this screen, whichever path calls finish.
		if (oldUnit!=SharedPreferencesUtil.getUnit(this)) {
			setResult(RESULT_OK);
		}
		super.finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_text:
			finish();
			break;
		case R.id.title_text:
		case R.id.right_text:
			break;
			
		case R.id.measure_tv:
			this.device.workOnoff(true);
			break;
		case R.id.jiaozhun_btn:
			
			
			// settingIndex is turned back into a Celsius offset, saved under "jiaozhun" and copied
			// into the static field that thermometerBack subtracts, before the screen closes.
			float value = getItemValue(settingIndex);
			SharedPreferencesUtil2.putFloat(this, ThermometerDevice.KEY_jiaozhun, value);
			
			ThermometerDevice.jiaozhun=value;
			
			Toast.makeText(CalibrationActivity.this, getString(R.string.jiaozhun_finish),Toast.LENGTH_LONG).show();
			
			this.finish();
			break;
			
		case R.id.wheelview_rl:
			// Tapping the wheel panel hides it; tapping the offset text shows it again.
			findViewById(R.id.wheelview_rl).setVisibility(View.GONE);
			break;
			
		case R.id.cali_thermometer_tv:
			findViewById(R.id.wheelview_rl).setVisibility(View.VISIBLE);
			break;
		}
	}
}
