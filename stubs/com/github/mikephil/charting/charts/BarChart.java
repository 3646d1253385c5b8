// Stand-in for MPAndroidChart's BarChart: each entry drawn as a bar of the data's bar width in its
// set's colour; value labels from the set's ValueFormatter.getBarLabel.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas c) {
        float half = mData.getBarWidth() / 2f;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (BarDataSet set : mData.getDataSets()) {
            mPaint.setColor(set.getColor());
            for (BarEntry e : set.getValues()) {
                float[] px = {e.getX() - half, e.getY(), e.getX() + half, 0f};
                // Every set is placed by the left axis, whereas MPAndroidChart uses each set's own
                // axis dependency.
                getTransformer(mAxisLeft.getAxisDependency()).pointValuesToPixel(px);
                c.drawRect(px[0], Math.min(px[1], px[3]), px[2], Math.max(px[1], px[3]), mPaint);
                if (set.isDrawValuesEnabled()) {
                    mTextPaint.setColor(set.getValueTextColor());
                    c.drawText(set.getValueFormatter().getBarLabel(e), (px[0] + px[2]) / 2f, px[1] - 5f, mTextPaint);
                }
            }
        }
    }
}
