/*
 * Runs a three-page onboarding pager with a dot indicator and Skip/Next buttons, which the layout
 * wires to skip and next by their onClick names. IntroAdapter builds each page as an IntroFragment
 * from its position. Leaving through Skip, or through the last page's Start, stores the "intro"
 * flag. MainActivity reads that flag to decide whether to open this screen again.
 */
package com.lorvirex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

public class IntroActivity extends AppCompatActivity {

    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    private static final int COUNT = 3;
    private SharedPreferences mPreferences;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mPager = findViewById(R.id.pager);
        mPager.setAdapter(new IntroAdapter(getSupportFragmentManager()));
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger.d("" + position);
                // Position 2 is the last of the COUNT pages, so Skip is hidden and Next reads
                // "Start". Going back to an earlier page shows Skip again and restores "Next".
                if (position == 2) {
                    findViewById(R.id.skip).setVisibility(View.GONE);
                    ((Button) findViewById(R.id.next)).setText("Start");
                } else {
                    findViewById(R.id.skip).setVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.next)).setText("Next");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mIndicator = findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
    }

    public void skip(View view) {
        finish();
        // The flag is written asynchronously with apply. finish only schedules the end of the
        // activity, so this line still runs and the write still happens.
        mPreferences.edit().putBoolean("intro", true).apply();
    }

    public void next(View view) {
        // Advances one page until the last index, which is the count minus one (2 for three
        // pages). On that page Next behaves exactly like Skip.
        if (mPager.getCurrentItem() < mPager.getAdapter().getCount() - 1) {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        } else {
            skip(view);
        }
    }

    public static class IntroAdapter extends FragmentPagerAdapter {
        public IntroAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its text and image through setPosition rather than through fragment
            // arguments.
            IntroFragment fragment = new IntroFragment();
            fragment.setPosition(position);
            return fragment;
        }

        @Override
        public int getCount() {
            return COUNT;
        }
    }
}
