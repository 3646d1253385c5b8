/*
 * Draws a square red tile with a delete icon for one battery device. Touching it opens a
 * DeleteDeviceDialog for that device and its list rows. onDraw paints the tile first and the icon
 * over it. The showing flag is only stored and returned here, for callers to use.
 */
package tk.zalrivan.bluebatt.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import app.bluetooth.BatteryDevice;

import app.battery.BitmapLoader;
import app.battery.DensityUtils;

import dialog.DeleteDeviceDialog;

import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.utils.ThemeManager;

public class DeviceDeleteView extends View {
    Context context;
    protected BatteryDevice device;
    ArrayList<View> listAndRow;
    private boolean showing;
    ThemeManager themeManager;

    public DeviceDeleteView(Context context, BatteryDevice device, ArrayList<View> listAndRow) {
        super(context);

        this.context = context;
        this.device = device;
        this.listAndRow = listAndRow;
        showing = false;
        themeManager = new ThemeManager(context);
    }

    /**
     * Loads the red tile drawable, scales it to 90 by 90 dp and draws it 8 dp in from the top-left
     * corner. The dark theme uses the light red variant.
     */
    private void drawBackground(Canvas canvas) {
        Paint paint = new Paint();
        int backgroundSv;
        if (themeManager.isDarkTheme()) {
            backgroundSv = R.drawable.background_sv_item_red_light;
        } else {
            backgroundSv = R.drawable.background_sv_item_red;
        }
        Bitmap itemBackground = Bitmap.createScaledBitmap(BitmapLoader.loadBitmap(context, backgroundSv), (int) DensityUtils.dpToPx(90, context), (int) DensityUtils.dpToPx(90, context), true);
        canvas.drawBitmap(itemBackground, DensityUtils.dpToPx(8, context), DensityUtils.dpToPx(8, context), paint);
    }

    private void drawDeleteIcon(Canvas canvas) {
        Paint paint = new Paint();
        // The 40 dp icon's left edge sits 17 dp left of the horizontal centre, and its top sits 50
        // pixels above the vertical centre. With density 2 and a 212 px wide view, x is 106 - 34 =
        // 72.
        canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapLoader.loadBitmap(context, R.drawable.ic_delete), (int) DensityUtils.dpToPx(40, context), (int) DensityUtils.dpToPx(40, context), true),
                getWidth() / 2 - DensityUtils.dpToPx(17, context), getHeight() / 2 - 50, paint);
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawDeleteIcon(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The context must be an Activity, because the dialog is shown through that Activity's
        // fragment manager.
        DeleteDeviceDialog dialog = new DeleteDeviceDialog(context, device, listAndRow);
        dialog.show(((Activity) context).getFragmentManager(), "dialog");
        return super.onTouchEvent(event);
    }

}
