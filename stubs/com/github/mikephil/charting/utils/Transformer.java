// Stand-in for MPAndroidChart's Transformer: maps chart values to pixels in the content rectangle.
package com.github.mikephil.charting.utils;

public class Transformer {
    protected final ViewPortHandler mViewPortHandler;
    private float xMin;
    private float yMin;
    private float scaleX = 1f;
    private float scaleY = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        xMin = xChartMin;
        yMin = yChartMin;
        // A zero range counts as 1 here; the library sets the scale to 0 when the division gives
        // infinity.
        scaleX = (mViewPortHandler.contentRight() - mViewPortHandler.contentLeft()) / (deltaX == 0f ? 1f : deltaX);
        scaleY = (mViewPortHandler.contentBottom() - mViewPortHandler.contentTop()) / (deltaY == 0f ? 1f : deltaY);
    }

    /** Turns (x, y) value pairs into pixel positions, in place. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = mViewPortHandler.contentLeft() + (pts[i] - xMin) * scaleX;
            pts[i + 1] = mViewPortHandler.contentBottom() - (pts[i + 1] - yMin) * scaleY;
        }
    }
}
