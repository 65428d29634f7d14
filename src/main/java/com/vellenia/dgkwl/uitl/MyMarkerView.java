package com.vellenia.dgkwl.uitl;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.vellenia.dgkwl.R;

/**
 * Marker over the tapped chart point showing its value: one decimal in float mode (temperature),
 * whole numbers otherwise (pressure, heart rate).
 */
public class MyMarkerView extends MarkerView {
    private TextView tvContent;
    private boolean isFloat;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = findViewById(R.id.tvContent);
    }

    public void setIsFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }

    @Override
    public void refreshContent(Entry e) {
        if (isFloat) {
            tvContent.setText("" + Math.round(e.getY() * 10) / 10f);
        } else {
            tvContent.setText("" + Math.round(e.getY()));
        }
        super.refreshContent(e);
    }
}
