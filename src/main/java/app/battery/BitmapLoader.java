/*
 * Decodes a drawable resource into a Bitmap through BitmapFactory, using the given context's
 * resources at their display density.
 */
package app.battery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {

    /**
     * Decodes the bitmap drawable resource.
     */
    public static Bitmap loadBitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
