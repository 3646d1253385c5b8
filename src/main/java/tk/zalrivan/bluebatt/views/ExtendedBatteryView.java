/*
 * Draws a larger, top-anchored version of BatteryView's battery area. It reuses the parent's
 * choice between single-level and left/right/case layouts, hasBatteryData and the age text, and
 * overrides each draw step with bigger icons and text placed as dp offsets from the top and right
 * edges. Its onDraw calls only the level labels, battery icon and last-read-time steps, so no
 * background, device icon, name or connected label appears.
 */
package tk.zalrivan.bluebatt.views;

import static app.battery.DensityUtils.dpToPx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateUtils;

import app.bluetooth.BatteryDevice;
import app.bluetooth.DeviceBatteryState;

import app.battery.BitmapLoader;

import tk.zalrivan.bluebatt.utils.ThemeManager;

public class ExtendedBatteryView extends BatteryView {

    public ExtendedBatteryView(Context context, BatteryDevice device) {
        super(context, device);
    }

    /**
     * With every level at -1, the unknown icon is scaled to 70 dp in the same box
     * drawSingleBatteryIcon uses, 135 dp from the right and 10 dp down. Otherwise a 50 dp
     * headphones icon sits 150 dp from the right and 5 dp down, with a 40 by 48 dp case icon 50 dp
     * down beneath it.
     */
    @Override
    protected void drawPairedBatteryIcons(Canvas canvas) {
        boolean isBeats = ((DeviceBatteryState) device).isMatched();
        // Beats report a single battery level
        if (isBeats) {
            // Dispatches to this class's larger drawSingleBatteryIcon, not the parent's.
            drawSingleBatteryIcon(canvas);
            return;
        }

        Paint paint = new Paint();

        int[] leftRightCaseBatteryLevel = ((DeviceBatteryState) device).getLevels();
        int leftBatteryLevel = leftRightCaseBatteryLevel[0];
        int rightBatteryLevel = leftRightCaseBatteryLevel[1];
        int caseBatteryLevel = leftRightCaseBatteryLevel[2];

        // One known level is enough to draw both icons, even when the case level is -1.
        if (leftBatteryLevel==-1 && rightBatteryLevel==-1 && caseBatteryLevel==-1) {
            // Draw battery icon: question mark
            Bitmap unknownBatteryIcon = BitmapLoader.loadBitmap(context, iconManager.getIconResource(ThemeManager.WidgetIcon.BATTERY_UNKNOWN));
            Bitmap batteryIcon = Bitmap.createScaledBitmap(unknownBatteryIcon, (int) dpToPx(70, context), (int) dpToPx(70, context), true);
            canvas.drawBitmap(batteryIcon, getWidth() - dpToPx(135, context), dpToPx(10, context), paint);
        }
        else {
            // Draw battery icon: headphones
            Bitmap originalBatteryHPIcon = BitmapFactory.decodeResource(this.getResources(), iconManager.getIconResource(ThemeManager.WidgetIcon.AIRPODS));
            Bitmap batteryHPIcon = Bitmap.createScaledBitmap(originalBatteryHPIcon, (int) dpToPx(50, context), (int) dpToPx(50, context), true);
            canvas.drawBitmap(batteryHPIcon, getWidth() - dpToPx(150, context), dpToPx(5, context), paint);

            Paint paint1 = new Paint();

            // Draw battery icon: case
            Bitmap originalBatteryCaseIcon = BitmapFactory.decodeResource(this.getResources(), iconManager.getIconResource(ThemeManager.WidgetIcon.AIRPODS_CASE));
            Bitmap batteryCaseIcon = Bitmap.createScaledBitmap(originalBatteryCaseIcon, (int) dpToPx(40, context), (int) dpToPx(48, context), true);
            canvas.drawBitmap(batteryCaseIcon, getWidth() - dpToPx(145, context), dpToPx(50, context), paint1);
        }
    }

    /**
     * Left and right labels sit 160 and 90 dp from the right edge, both 40 dp down. The
     * case label is 80 dp down. Levels of -1 are skipped.
     */
    @Override
    protected void drawPairedBatteryLevels(Canvas canvas) {
        boolean isBeats = ((DeviceBatteryState) device).isMatched();
        // Beats report a single battery level
        if (isBeats) {
            // Resolves to this class's 16 dp drawSingleBatteryLevel.
            drawSingleBatteryLevel(canvas);
            return;
        }
        Paint paint = new Paint();
        paint.setTextSize(dpToPx(15, context));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setColor(iconManager.getTextPrimaryColor());
        if (((DeviceBatteryState) device).getLevels()[0] != -1) {
            canvas.drawText(((DeviceBatteryState) device).getLevels()[0] + "%", getWidth() - dpToPx(160, context), dpToPx(40, context), paint);
        }
        if (((DeviceBatteryState) device).getLevels()[1] != -1) {
            canvas.drawText(((DeviceBatteryState) device).getLevels()[1] + "%", getWidth() - dpToPx(90, context), dpToPx(40, context), paint);
        }
        if (((DeviceBatteryState) device).getLevels()[2] != -1) {
            canvas.drawText(((DeviceBatteryState) device).getLevels()[2] + "%", getWidth() - dpToPx(160, context), dpToPx(80, context), paint);
        }
    }

    /**
     * Scales the band icon from getBatteryIconResId to a 70 dp square at 135 dp from the right and
     * 10 dp down, matching the paired unknown icon's box so both layouts line up.
     */
    @Override
    protected void drawSingleBatteryIcon(Canvas canvas) {
        Paint paint = new Paint();

        int batteryIconResId = BatteryView.getBatteryIconResId(context, device);
        Bitmap originalBatteryIcon = BitmapLoader.loadBitmap(context, batteryIconResId);
        Bitmap batteryIcon = Bitmap.createScaledBitmap(originalBatteryIcon, (int) dpToPx(70, context), (int) dpToPx(70, context), true);
        canvas.drawBitmap(batteryIcon, getWidth() - dpToPx(135, context), dpToPx(10, context), paint);
    }

    /**
     * 16 dp text is centred 150 dp from the right edge with its baseline 50 dp down; a level of -1
     * draws nothing.
     */
    @Override
    protected void drawSingleBatteryLevel(Canvas canvas) {
        Paint paint = new Paint();
        paint.setTextSize(dpToPx(16, context));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setColor(iconManager.getTextPrimaryColor());
        if (device.getBatteryLevel() != -1) {
            canvas.drawText(device.getBatteryLevel() + "%", getWidth() - dpToPx(150, context), dpToPx(50, context), paint);
        }
    }

    /**
     * Skipped when there are no levels, or when the last read is under 5 minutes old. Non-Beats
     * type 5 devices put the text 110 dp down, below the case level; all others go 95 dp down.
     */
    @Override
    protected void drawLastReadTime(Canvas canvas) {
        // No battery levels available, so don't draw
        if (!this.hasBatteryData()) { return; }

        // Last battery level read less than 5 minutes ago, so don't draw
        if (System.currentTimeMillis() - device.getLastUpdateTime() < DateUtils.MINUTE_IN_MILLIS * 5) { return; }

        Paint paint = new Paint();
        paint.setTextSize(dpToPx(12, context));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setColor(iconManager.getTextPrimaryColor());
        String lastBatteryLevelReadPeriod = getLastBatteryLevelReadPeriod();
        float x;
        float y;
        if (device.getType() == 5) {
            x = getWidth() - dpToPx(130, context);
            y = dpToPx(110, context);
            if (((DeviceBatteryState) device).isMatched()) { // If Beats
                x = getWidth() - dpToPx(130, context);
                y = dpToPx(95, context);
            }
        }
        else {
            x = getWidth() - dpToPx(130, context);
            y = dpToPx(95, context);
        }
        canvas.drawText(lastBatteryLevelReadPeriod, x, y, paint);
    }

    /**
     * super.onDraw is not called, so none of the parent's other steps run. Labels are drawn before
     * icons, so an icon covers any label it overlaps.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawLevelLabels(canvas);
        drawBatteryIcon(canvas);
        drawLastReadTime(canvas);
    }

}
