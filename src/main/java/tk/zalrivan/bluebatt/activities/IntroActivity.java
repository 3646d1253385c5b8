/*
 * Shows an intro ViewPager with one indicator dot per page and a button that opens MainActivity.
 * updateDots rebuilds the dots on every page selection. The button reads "skip" on earlier pages
 * and "start" with a coloured background on the last page.
 */
package tk.zalrivan.bluebatt.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.safedk.android.utils.Logger;

import app.battery.IntroPagerAdapter;

import tk.zalrivan.bluebatt.R;

public class IntroActivity extends AppCompatActivity {

    ViewPager pager;
    IntroPagerAdapter adapter;
    LinearLayout dotsLayout;
    Button skipButton;

    /**
     * Clears and recreates every dot, dark for the current page and light for the rest; with 3
     * pages and page 1 selected this gives light, dark, light.
     */
    private void updateDots(int currentPage) {
        dotsLayout.removeAllViews();

        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView dot = new ImageView(this);
            dot.setImageResource((i == currentPage) ? R.drawable.dot_black : R.drawable.dot_light_gray);
            dot.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            dotsLayout.addView(dot);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        pager = findViewById(R.id.viewpager);
        adapter = new IntroPagerAdapter(this);
        pager.setAdapter(adapter);

        dotsLayout =  findViewById(R.id.dots_layout);
        skipButton = findViewById(R.id.btn_skip);

        // The dots are drawn for page 0 here because the listener is added afterwards and does not
        // fire for the initial page.
        updateDots(0);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateDots(position);

                // The last page has index getCount() - 1; with 4 pages, position 3 gets the start
                // label, and any other page clears the background with resource 0.
                if (position == adapter.getCount() - 1) {
                    skipButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryLight));
                    skipButton.setText(getString(R.string.start));
                } else {
                    skipButton.setBackgroundResource(0);
                    skipButton.setText(getString(R.string.skip_intro));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            // Logs the call, then starts the activity only when an intent is given
            private void startActivityForResultLogged(FragmentActivity activity, Intent intent, int requestCode) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
                if (intent == null) {
                    return;
                }
                activity.startActivityForResult(intent, requestCode);
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                // The intent is never null here, so the activity always starts. IntroActivity is
                // not finished, so it remains beneath MainActivity.
                startActivityForResultLogged(IntroActivity.this, intent, 10001);
            }
        });
    }
}
