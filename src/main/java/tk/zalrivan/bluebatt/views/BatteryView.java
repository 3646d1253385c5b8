/*
 * Draws one list item showing a Bluetooth device's battery state on a Canvas, and offers static
 * helpers that map a device to its device icon and battery icon resources. The home-screen widget
 * also uses those helpers. onDraw runs a fixed sequence, and later steps paint over earlier ones.
 * Level labels and battery icons branch on device type: devices of any type but 5, and matched
 * type 5 devices, show a single level, while unmatched type 5 devices show separate left, right
 * and case levels. Positions are dp offsets from the view's edges or centre, converted with
 * dpToPx. ExtendedBatteryView overrides the protected draw steps.
 */
package tk.zalrivan.bluebatt.views;

import static app.battery.DensityUtils.dpToPx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import app.bluetooth.BatteryDevice;
import app.bluetooth.DeviceBatteryState;
import app.swipe.UnpairRefreshThread;

import app.battery.BitmapLoader;

import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.utils.ThemeManager;

public class BatteryView extends View {

    /**
     * Only stored and handed back through its getter and setter; this class never starts or reads
     * it.
     */
    private UnpairRefreshThread unpairRefreshDeviceThread;

    /**
     * May be swapped by setDevice; every draw step reads it at draw time.
     */
    protected BatteryDevice device;
    protected Context context;
    /**
     * Theme source for icon resources and text colours, built once per view.
     */
    protected ThemeManager iconManager;

    public BatteryView(Context context, BatteryDevice device) {
        super(context);
        this.context = context;
        this.device = device;
        iconManager = new ThemeManager(context);
    }

    /**
     * Draws the label only while the device is connected, in the accent colour, centred
     * horizontally (CENTER alignment makes x the text's middle) and 30 dp below the vertical
     * centre.
     */
    private void drawConnectedText(Canvas canvas) {
        Paint paint = new Paint();
        paint.setTextSize(dpToPx(12, context));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        if (device.isConnected()) {
            paint.setColor(iconManager.getAccentColor());
            canvas.drawText(context.getString(R.string.connected), getWidth()/2, getHeight()/2 + dpToPx(30, context), paint);
        }
    }

    private void drawDeviceIcon(Canvas canvas) {
        Paint paint = new Paint();
        Bitmap originalDeviceIcon = getDeviceIcon(context, device);
        // Scaled to a 40 dp square and placed with its left edge 40 dp from the view's left,
        // vertically centred.
        Bitmap deviceIcon = Bitmap.createScaledBitmap(originalDeviceIcon, (int) dpToPx(40, context), (int) dpToPx(40, context), true);
        canvas.drawBitmap(deviceIcon, dpToPx(40, context), getHeight()/2 - deviceIcon.getHeight()/2, paint);
    }

    /**
     * Type 5 icons are decoded directly with BitmapFactory; all other types go through
     * BitmapLoader.
     */
    public static Bitmap getDeviceIcon(Context context, BatteryDevice device) {
        int iconRes = getIconResId(context, device);

        Bitmap devIcon;
        if (device.getType() != 5) {
            devIcon = BitmapLoader.loadBitmap(context, iconRes);
        } else {
            devIcon = BitmapFactory.decodeResource(context.getResources(), iconRes);
        }
        return devIcon;
    }

    /**
     * Type codes map as follows: 2 and 6 to headset, 3 to speaker, 4 to watch, 5 split by
     * isMatched, and anything else to the generic Bluetooth icon. A fresh ThemeManager is built on
     * each call, so the result follows the current theme.
     */
    public static int getIconResId(Context context, BatteryDevice device) {

        int iconRes;
        ThemeManager iconManager = new ThemeManager(context);
        switch (device.getType()) {
            case 2:
                iconRes = iconManager.getIconResource(ThemeManager.WidgetIcon.HEADSET);
                break;
            case 3:
                iconRes = iconManager.getIconResource(ThemeManager.WidgetIcon.SPEAKER);
                break;
            case 4:
                iconRes = iconManager.getIconResource(ThemeManager.WidgetIcon.WATCH);
                break;
            case 5:
                if (((DeviceBatteryState) device).isMatched()) { // if Beats
                    iconRes = iconManager.getIconResource(ThemeManager.WidgetIcon.BEATS);
                } else { // if Airpods
                    iconRes = iconManager.getIconResource(ThemeManager.WidgetIcon.AIRPODS);
                }
                break;
            case 6:
                iconRes = iconManager.getIconResource(ThemeManager.WidgetIcon.HEADSET);
                break;
            default:
                iconRes = iconManager.getIconResource(ThemeManager.WidgetIcon.BLUETOOTH);
                break;
        }
        return iconRes;
    }

    /**
     * Rounds the level up to the next multiple of ten and returns the icon for that band. For
     * example, 15 becomes 20 and gets BATTERY_20, 41 becomes 50, and 100 stays 100.
     */
    public static int getBatteryIconResId(Context context, BatteryDevice device) {
        int batteryLevel = device.getBatteryLevel();
        int batteryLevelNorm;
        int batteryDrawableRes;
        ThemeManager iconManager = new ThemeManager(context);

        // In Java -1 % 10 is -1, so the unknown marker skips rounding and reaches the default case
        // unchanged.
        if (batteryLevel % 10 != 0 && batteryLevel % 10 != -1) { // If battery level is not multiple of 10
            // E.g. batteryLevelNorm of 15 becomes 20
            batteryLevelNorm = 10 * (batteryLevel / 10 + 1);
        } else {
            batteryLevelNorm = batteryLevel;
        }

        // There is no case for 0, so an empty battery, or a level that rounds past 100 (105
        // becomes 110), gets the unknown icon. 30 and 40 share one icon, as do 60 and 70.
        switch (batteryLevelNorm) {
            case 10:
                batteryDrawableRes = iconManager.getIconResource(ThemeManager.WidgetIcon.BATTERY_10);
                break;
            case 20:
                batteryDrawableRes = iconManager.getIconResource(ThemeManager.WidgetIcon.BATTERY_20);
                break;
            case 30: case 40:
                batteryDrawableRes = iconManager.getIconResource(ThemeManager.WidgetIcon.BATTERY_30);
                break;
            case 50:
                batteryDrawableRes = iconManager.getIconResource(ThemeManager.WidgetIcon.BATTERY_50);
                break;
            case 60: case 70:
                batteryDrawableRes = iconManager.getIconResource(ThemeManager.WidgetIcon.BATTERY_60);
                break;
            case 80:
                batteryDrawableRes = iconManager.getIconResource(ThemeManager.WidgetIcon.BATTERY_80);
                break;
            case 90:
                batteryDrawableRes = iconManager.getIconResource(ThemeManager.WidgetIcon.BATTERY_90);
                break;
            case 100:
                batteryDrawableRes = iconManager.getIconResource(ThemeManager.WidgetIcon.BATTERY_100);
                break;
            default:
                batteryDrawableRes = iconManager.getIconResource(ThemeManager.WidgetIcon.BATTERY_UNKNOWN);
        }

        return batteryDrawableRes;
    }

    /**
     * With every level at -1, the unknown icon takes the single icon's spot, 57 dp from the right
     * and vertically centred. Otherwise a 37 dp headphones icon sits in the upper third and a 31
     * by 38 dp case icon sits 16 dp above the bottom edge.
     */
    protected void drawPairedBatteryIcons(Canvas canvas) {
        boolean isBeats = ((DeviceBatteryState) device).isMatched();
        // Beats report a single battery level
        if (isBeats) {
            drawSingleBatteryIcon(canvas);
            return;
        }

        Paint paint = new Paint();

        int[] leftRightCaseBatteryLevel = ((DeviceBatteryState) device).getLevels();
        int leftBatteryLevel = leftRightCaseBatteryLevel[0];
        int rightBatteryLevel = leftRightCaseBatteryLevel[1];
        int caseBatteryLevel = leftRightCaseBatteryLevel[2];

        // One known level is enough to draw both the headphones and case icons, even when the case
        // level itself is -1.
        if (leftBatteryLevel==-1 && rightBatteryLevel==-1 && caseBatteryLevel==-1) {
            // Draw battery icon: question mark
            Bitmap unknownBatteryIcon = BitmapLoader.loadBitmap(context, iconManager.getIconResource(ThemeManager.WidgetIcon.BATTERY_UNKNOWN));
            canvas.drawBitmap(unknownBatteryIcon, getWidth() - dpToPx(57, context), getHeight()/2 - unknownBatteryIcon.getHeight()/2, paint);
        }
        else {
            // Draw battery icon: headphones
            Bitmap originalBatteryHPIcon = BitmapFactory.decodeResource(this.getResources(), iconManager.getIconResource(ThemeManager.WidgetIcon.AIRPODS));
            Bitmap batteryHPIcon = Bitmap.createScaledBitmap(originalBatteryHPIcon, (int) dpToPx(37, context), (int) dpToPx(37, context), true);
            canvas.drawBitmap(batteryHPIcon, getWidth() - dpToPx(72, context), getHeight()/3 - batteryHPIcon.getHeight()/2 - dpToPx(5, context), paint);

            Paint paint1 = new Paint();

            // Draw battery icon: case
            Bitmap originalBatteryCaseIcon = BitmapFactory.decodeResource(this.getResources(), iconManager.getIconResource(ThemeManager.WidgetIcon.AIRPODS_CASE));
            Bitmap batteryCaseIcon = Bitmap.createScaledBitmap(originalBatteryCaseIcon, (int) dpToPx(31, context), (int) dpToPx(38, context), true);
            canvas.drawBitmap(batteryCaseIcon, getWidth() - dpToPx(70, context), getHeight() - batteryCaseIcon.getHeight() - dpToPx(16, context), paint1);
        }
    }

    /**
     * Left and right percentages are centred 80 and 30 dp from the right edge, 10 dp above the
     * vertical centre. The case percentage is 53 dp from the right and 5 dp above the bottom, next
     * to the icons from drawPairedBatteryIcons. Each -1 level is skipped on its own.
     */
    protected void drawPairedBatteryLevels(Canvas canvas) {
        boolean isBeats = ((DeviceBatteryState) device).isMatched();
        // Beats report a single battery level
        if (isBeats) {
            drawSingleBatteryLevel(canvas);
            return;
        }
        Paint paint = new Paint();
        paint.setTextSize(dpToPx(13, context));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setColor(iconManager.getTextPrimaryColor());
        if (((DeviceBatteryState) device).getLevels()[0] != -1) {
            canvas.drawText(((DeviceBatteryState) device).getLevels()[0] +"%", getWidth() - dpToPx(80, context), getHeight()/2 - dpToPx(10, context), paint);
        }
        if (((DeviceBatteryState) device).getLevels()[1] != -1) {
            canvas.drawText(((DeviceBatteryState) device).getLevels()[1] +"%", getWidth() - dpToPx(30, context), getHeight()/2 - dpToPx(10, context), paint);
        }
        if (((DeviceBatteryState) device).getLevels()[2] != -1) {
            canvas.drawText(((DeviceBatteryState) device).getLevels()[2] +"%", getWidth() - dpToPx(53, context), getHeight() - dpToPx(5, context), paint);
        }
    }

    protected void drawBackground(Canvas canvas) {
        Paint paint = new Paint();
        Bitmap originalBackground = BitmapLoader.loadBitmap(context, iconManager.getIconResource(ThemeManager.WidgetIcon.BACKGROUND_SV_ITEM));
        float padding = dpToPx(8, context);
        // Padding is 8 dp: the bitmap is 24 dp narrower than the view and drawn 12 dp from the
        // left, leaving 12 dp on each side. Its height is fixed at 90 dp, starting 8 dp down,
        // whatever the view's height.
        Bitmap bg = Bitmap.createScaledBitmap(originalBackground, getWidth()-(int)padding*3, (int)dpToPx(90, context), true);
        canvas.drawBitmap(bg, (int)(1.5*padding), padding, paint);
    }

    /**
     * Chooses a layout by type alone; the paired method then falls back to the single icon for
     * matched devices.
     */
    protected void drawBatteryIcon(Canvas canvas) {
        if (device.getType() != 5) {
            drawSingleBatteryIcon(canvas);
        } else {
            drawPairedBatteryIcons(canvas);
        }
    }

    protected void drawLevelLabels(Canvas canvas) {
        if (device.getType() != 5) {
            drawSingleBatteryLevel(canvas);
        } else {
            drawPairedBatteryLevels(canvas);
        }
    }

    /**
     * Drawn at the bitmap's natural size, left edge 57 dp from the right and vertically centred.
     */
    protected void drawSingleBatteryIcon(Canvas canvas) {
        Paint paint = new Paint();

        int batteryIconResId = BatteryView.getBatteryIconResId(context, device);
        Bitmap originalBatteryIcon = BitmapLoader.loadBitmap(context, batteryIconResId);
        canvas.drawBitmap(originalBatteryIcon, getWidth() - dpToPx(57, context), getHeight()/2 - originalBatteryIcon.getHeight()/2, paint);
    }

    /**
     * A level of -1 draws nothing; otherwise 14 dp text is centred 70 dp from the right edge, with
     * its baseline 7 dp below the vertical centre.
     */
    protected void drawSingleBatteryLevel(Canvas canvas) {
        Paint paint = new Paint();
        paint.setTextSize(dpToPx(14, context));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setColor(iconManager.getTextPrimaryColor());
        if (device.getBatteryLevel() != -1) {
            canvas.drawText(device.getBatteryLevel() + "%", getWidth() - dpToPx(70, context), getHeight()/2 + dpToPx(7, context), paint);
        }
    }

    public BatteryDevice getDevice() {
        return device;
    }

    /**
     * Picks a unit by the age of the last update and replaces every "2" in that unit's resource
     * string with the whole number of units. The bands are: under 2 hours in minutes, under 2 days
     * in hours, under 2 weeks in days, under two 365-day years in weeks, and beyond that in
     * 365-day years. For example, 5,400,000 ms gives 5,400,000 / 60,000 = 90 minutes, and 47.9
     * hours gives 47 hours because the division truncates.
     */
    protected String getLastBatteryLevelReadPeriod() {
        String period;
        long ms = System.currentTimeMillis() - device.getLastUpdateTime();
        long divideFactor;
        if (ms < DateUtils.HOUR_IN_MILLIS * 2) {
            period = context.getString(R.string.two_minutes_ago);
            divideFactor = DateUtils.MINUTE_IN_MILLIS;
        } else if (ms < DateUtils.DAY_IN_MILLIS * 2) {
            period = context.getString(R.string.two_hours_ago);
            divideFactor = DateUtils.HOUR_IN_MILLIS;
        } else if (ms < DateUtils.WEEK_IN_MILLIS * 2) {
            period = context.getString(R.string.two_days_ago);
            divideFactor = DateUtils.DAY_IN_MILLIS;
        } else if (ms < 63072000000L) { // Two years of 365 days
            period = context.getString(R.string.two_weeks_ago);
            divideFactor = DateUtils.WEEK_IN_MILLIS;
        } else {
            period = context.getString(R.string.two_years_ago);
            // 31,536,000,000 ms is one 365-day year.
            divideFactor = 31536000000L;
        }
        period = period.replace("2", String.valueOf(ms / divideFactor));
        return period;
    }

    public UnpairRefreshThread getUnpairRefreshDeviceThread() {
        return unpairRefreshDeviceThread;
    }

    /**
     * For single-level devices the text is centred 65 dp from the right and 35 dp below the
     * vertical centre. Unmatched type 5 devices move it to 115 dp from the right and 42 dp down,
     * under their split labels.
     */
    protected void drawLastReadTime(Canvas canvas) {
        // No battery levels available, so don't draw
        if (!this.hasBatteryData()) { return; }

        // Last battery level read less than 5 minutes ago, so don't draw
        if (System.currentTimeMillis() - device.getLastUpdateTime() < DateUtils.MINUTE_IN_MILLIS * 5) { return; }

        Paint paint = new Paint();
        paint.setTextSize(dpToPx(12, context));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        // This later call replaces the 12 dp size set above, so the text is drawn at 11 dp.
        paint.setTextSize(dpToPx(11, context));
        paint.setColor(iconManager.getTextPrimaryColor());
        String lastBatteryLevelReadPeriod = getLastBatteryLevelReadPeriod();
        float x;
        float y;
        if (device.getType() == 5) {
            x = getWidth() - dpToPx(115, context);
            y = getHeight() / 2 + dpToPx(42, context);
            if (((DeviceBatteryState) device).isMatched()) { // If Beats
                x = getWidth() - dpToPx(65, context);
                y = getHeight() / 2 + dpToPx(35, context);
            }
        } else {
            x = getWidth() - dpToPx(65, context);
            y = getHeight() / 2 + dpToPx(35, context);
        }
        canvas.drawText(lastBatteryLevelReadPeriod, x, y, paint);
    }

    /**
     * Splits the name into at most two centred lines of up to 15 characters. A name of 15
     * characters or fewer is drawn once, 7 dp below centre. A longer name puts its first 15
     * characters at the centre and the rest 15 dp lower. Past 30 characters the second line is
     * characters 15 to 26 plus "..", so a 40-character name shows 0–14 and 15–26.
     */
    protected void drawDeviceName(Canvas canvas) {
        Paint paint = new Paint();
        paint.setTextSize(dpToPx(15, context));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setColor(iconManager.getTextPrimaryColor());
        String devName = null;
        // Any exception from getName is logged and the name then falls back to the unnamed string,
        // as it does for a null name.
        try {
            devName = device.getBluetoothDevice().getName();
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Bluetooth device's name not found");
        }
        if (devName == null) {
            devName = context.getString(R.string.unnamed);
        }
        String lineOne;
        String lineTwo;
        // The bound is length / 15 + 1, but only passes 1 and 2 draw, and pass 2 breaks out. A
        // 15-character name reaches pass 2 and draws an empty second line.
        for (int i=1; i<=devName.length()/15+1; i++) {
            if (i==1) {
                if (devName.length() <= 15) {
                    lineOne = devName;
                    canvas.drawText(lineOne, getWidth()/2, getHeight()/2 + dpToPx(7, context), paint);
                } else {
                    lineOne = devName.substring(0, 15);
                    canvas.drawText(lineOne, getWidth()/2, getHeight()/2 + dpToPx(0, context), paint);
                }
            }
            if (i==2) {
                if (devName.length() > 30) {
                    lineTwo = devName.substring(15, 27) + "..";
                    canvas.drawText(lineTwo, getWidth()/2, getHeight()/2 + dpToPx(15, context), paint);
                } else {
                    lineTwo = devName.substring(15);
                    canvas.drawText(lineTwo, getWidth()/2, getHeight()/2 + dpToPx(15, context), paint);
                }
                break;
            }
        }
    }

    /**
     * Single-level devices have data unless their level is -1. Unmatched type 5 devices need at
     * least one entry of getLevels that is not -1, and every entry is checked, not just the first
     * three.
     */
    protected boolean hasBatteryData() {
        if (device.getType() != 5 || ((DeviceBatteryState) device).isMatched()) {
            // Single battery level

            if (device.getBatteryLevel() == -1) {
                return false;
            }
        } else { // Left, right and case battery levels (airpods)
            int[] batLevels = ((DeviceBatteryState) device).getLevels();
            boolean noBattLevels = true;
            for (int lvl : batLevels) {
                if (lvl != -1) {
                    noBattLevels = false;
                }
            }
            if (noBattLevels) {
                return false;
            }
        }
        return true;
    }

    /**
     * The background is drawn first so the icons and text that follow paint over it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawDeviceIcon(canvas);
        drawDeviceName(canvas);
        drawConnectedText(canvas);
        drawLevelLabels(canvas);
        drawBatteryIcon(canvas);
        drawLastReadTime(canvas);
    }

    /**
     * Doesn't invalidate the view, so the new device appears only at the next redraw.
     */
    public void setDevice(BatteryDevice device) {
        this.device = device;
    }

    public void setUnpairRefreshDeviceThread(UnpairRefreshThread unpairRefreshDeviceThread) {
        this.unpairRefreshDeviceThread = unpairRefreshDeviceThread;
    }
}
