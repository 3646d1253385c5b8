// Stand-in for MPAndroidChart's AxisRenderer: works out an axis' label values and draws its labels.
package com.github.mikephil.charting.renderer;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class AxisRenderer {
    protected final ViewPortHandler mViewPortHandler;
    protected final AxisBase mAxis;
    protected final Transformer mTrans;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AxisRenderer(ViewPortHandler viewPortHandler, Transformer trans, AxisBase axis) {
        mViewPortHandler = viewPortHandler;
        mTrans = trans;
        mAxis = axis;
        mAxisLabelPaint.setTextSize(10f * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Label values at a round step (1, 2, 3 .. 9 times a power of ten) giving at most 6 labels. */
    public void computeAxis(float min, float max, boolean inverted) {
        // The range is always split into five steps and inverted is never read, whereas
        // MPAndroidChart takes the number of labels from the axis' label-count setting.
        double step = (max - min) / 5.0;
        if (!(step > 0) || Double.isInfinite(step)) {
            mAxis.mEntries = new float[] {min};
            mAxis.mEntryCount = 1;
            return;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
        step = Math.ceil(step / magnitude) * magnitude;
        double first = Math.ceil(min / step) * step;
        int count = (int) Math.floor((max - first) / step + 1e-6) + 1;
        mAxis.mEntries = new float[Math.max(count, 0)];
        for (int i = 0; i < count; i++) mAxis.mEntries[i] = (float) (first + i * step);
        mAxis.mEntryCount = mAxis.mEntries.length;
    }

    public abstract void renderAxisLabels(Canvas c);
}
