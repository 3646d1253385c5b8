// Stand-in for MPAndroidChart's LineChart: each data set drawn as straight lines in its colour with
// circles on its points; value labels from the set's ValueFormatter.getPointLabel.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas c) {
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (LineDataSet set : mData.getDataSets()) {
            List<Entry> entries = set.getValues();
            float[] px = new float[entries.size() * 2];
            for (int i = 0; i < entries.size(); i++) {
                px[2 * i] = entries.get(i).getX();
                px[2 * i + 1] = entries.get(i).getY();
            }
            // Every set is placed by the left axis, unlike MPAndroidChart, which uses each set's
            // axis dependency.
            getTransformer(mAxisLeft.getAxisDependency()).pointValuesToPixel(px);
            mPaint.setStrokeWidth(set.getLineWidth());
            for (int i = 0; i < entries.size(); i++) {
                mPaint.setColor(set.getColor());
                if (i > 0) c.drawLine(px[2 * i - 2], px[2 * i - 1], px[2 * i], px[2 * i + 1], mPaint);
                mPaint.setColor(set.getCircleColor(i));
                // Always drawn with a fixed 4px radius, while MPAndroidChart honours the set's
                // circle radius and circle setting.
                c.drawCircle(px[2 * i], px[2 * i + 1], 4f, mPaint);
                if (set.isDrawValuesEnabled()) {
                    mTextPaint.setColor(set.getValueTextColor());
                    c.drawText(set.getValueFormatter().getPointLabel(entries.get(i)), px[2 * i], px[2 * i + 1] - 10f, mTextPaint);
                }
            }
        }
    }
}
