// Stand-in for MPAndroidChart's XAxisRenderer: draws the x axis' labels under (or over) the content.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer extends AxisRenderer {
    protected final XAxis mXAxis;

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, trans, xAxis);
        mXAxis = xAxis;
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        // Draws even when the axis is disabled; the library returns early unless the axis and its
        // labels are enabled.
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
        float y = mXAxis.getPosition() == XAxis.XAxisPosition.TOP
                ? mViewPortHandler.contentTop() - 5f
                : mViewPortHandler.contentBottom() + mAxisLabelPaint.getTextSize() + 5f;
        for (int i = 0; i < mXAxis.mEntryCount; i++) {
            float[] pt = {mXAxis.mEntries[i], 0f};
            mTrans.pointValuesToPixel(pt);
            c.drawText(mXAxis.getFormattedLabel(i), pt[0], y, mAxisLabelPaint);
        }
    }
}
