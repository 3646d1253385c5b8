/*
 * Draws one refresh icon, using the drawable that ThemeManager picks for the current theme.
 */
package tk.zalrivan.bluebatt.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.battery.BitmapLoader;

import tk.zalrivan.bluebatt.utils.ThemeManager;

public class RefreshView extends View {

    private Context context;
    private ThemeManager iconProvider;

    public RefreshView(Context context) {
        super(context);
        this.context = context;
        this.iconProvider = new ThemeManager(context);
    }

    private void drawRefreshIcon(Canvas canvas) {
        Paint paint = new Paint();
        int icon = iconProvider.getIconResource(ThemeManager.WidgetIcon.REFRESH);
        // The bitmap is drawn at its own pixel size at the top-left corner, and it is loaded again
        // on each draw.
        canvas.drawBitmap(BitmapLoader.loadBitmap(context, icon), 0, 0, paint);
    }

    protected void onDraw(Canvas canvas) {
        drawRefreshIcon(canvas);
    }

}
