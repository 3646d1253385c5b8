// Stand-in for MPAndroidChart's YAxisRenderer: draws a y axis' labels beside the content rectangle.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class YAxisRenderer extends AxisRenderer {
    protected final YAxis mYAxis;

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, trans, yAxis);
        mYAxis = yAxis;
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        // Draws even when the axis is disabled; the library returns early unless the axis and its
        // labels are enabled.
        boolean left = mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        mAxisLabelPaint.setColor(mYAxis.getTextColor());
        mAxisLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = left ? mViewPortHandler.contentLeft() - 5f : mViewPortHandler.contentRight() + 5f;
        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            float[] pt = {0f, mYAxis.mEntries[i]};
            mTrans.pointValuesToPixel(pt);
            c.drawText(mYAxis.getFormattedLabel(i), x, pt[1], mAxisLabelPaint);
        }
    }
}
