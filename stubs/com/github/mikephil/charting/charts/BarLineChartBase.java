// Stand-in for MPAndroidChart's BarLineChartBase: a chart with an x axis and left/right y axes.
// onDraw fits the axes to the data (or to the ranges set), lets the subclass draw the data sets and
// their value labels, then draws the axis labels through the axis renderers (the left one may be
// replaced with setRendererLeftYAxis) and the description. Touch scaling is not implemented.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis(AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(AxisDependency.RIGHT);
    protected final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    protected final Transformer mRightAxisTransformer = new Transformer(mViewPortHandler);
    protected YAxisRenderer mAxisRendererLeft = new YAxisRenderer(mViewPortHandler, mAxisLeft, mLeftAxisTransformer);
    protected YAxisRenderer mAxisRendererRight = new YAxisRenderer(mViewPortHandler, mAxisRight, mRightAxisTransformer);
    protected final XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Transformer getTransformer(AxisDependency which) {
        return which == AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    public void setRendererLeftYAxis(YAxisRenderer rendererLeftYAxis) {
        mAxisRendererLeft = rendererLeftYAxis;
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    /** Draws the data sets, and their value labels through each set's ValueFormatter. */
    protected abstract void drawData(Canvas c);

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (mData == null) return;
        float room = 4f * mTextPaint.getTextSize();
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        // Offsets are fixed, e.g. 24px text gives 96px on each enabled y-axis side and 48px top
        // and bottom, where MPAndroidChart measures the labels.
        mViewPortHandler.restrainViewPort(mAxisLeft.isEnabled() ? room : 10f, room / 2,
                mAxisRight.isEnabled() ? room : 10f, room / 2);
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        for (YAxis axis : new YAxis[] {mAxisLeft, mAxisRight}) {
            // Both y axes span all sets' values, while MPAndroidChart fits each axis only to the
            // sets depending on it.
            axis.calculate(mData.getYMin(), mData.getYMax());
            getTransformer(axis.getAxisDependency()).prepareMatrixValuePx(
                    mXAxis.getAxisMinimum(), mXAxis.mAxisRange, axis.mAxisRange, axis.getAxisMinimum());
        }
        drawData(c);
        // Only labels are drawn, while MPAndroidChart also draws axis lines and grid lines.
        if (mXAxis.isEnabled()) {
            mXAxisRenderer.computeAxis(mXAxis.getAxisMinimum(), mXAxis.getAxisMaximum(), false);
            mXAxisRenderer.renderAxisLabels(c);
        }
        if (mAxisLeft.isEnabled()) {
            mAxisRendererLeft.computeAxis(mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMaximum(), false);
            mAxisRendererLeft.renderAxisLabels(c);
        }
        if (mAxisRight.isEnabled()) {
            mAxisRendererRight.computeAxis(mAxisRight.getAxisMinimum(), mAxisRight.getAxisMaximum(), false);
            mAxisRendererRight.renderAxisLabels(c);
        }
        // No legend is drawn, while MPAndroidChart renders one unless disabled.
        drawDescription(c);
    }
}
