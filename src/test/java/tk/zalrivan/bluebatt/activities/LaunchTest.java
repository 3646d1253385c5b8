package tk.zalrivan.bluebatt.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import tk.zalrivan.bluebatt.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensMainWhichListsBothBondedDevices() {
        MainScreen.bond(MainScreen.device("00:11:22:33:44:01", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC),
                MainScreen.device("00:11:22:33:44:02", "Band", BluetoothDevice.DEVICE_TYPE_LE));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("00:11:22:33:44:01", "00:11:22:33:44:02"), MainScreen.rows(main));
        assertEquals(main.getString(R.string.paired_devices), main.getTitle().toString());
    }

    @Test
    public void firstLaunchShowsIntroWhoseLastPageStartsTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        Button skip = activity.findViewById(R.id.btn_skip);
        LinearLayout dots = activity.findViewById(R.id.dots_layout);
        int last = pager.getAdapter().getCount() - 1;
        assertEquals(5, dots.getChildCount());
        for (int page = 1; page <= last; page++) {
            pager.setCurrentItem(page);
        }
        assertEquals(activity.getString(R.string.start), skip.getText().toString());
        pager.setCurrentItem(last - 1);
        assertEquals(activity.getString(R.string.skip_intro), skip.getText().toString());
        pager.setCurrentItem(last);

        skip.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10001, started.requestCode);
    }
}
