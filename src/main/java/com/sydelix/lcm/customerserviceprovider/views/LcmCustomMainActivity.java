/*
 * Hosts the customer-service screen. A ViewPager created in code holds an FAQ page and a chat
 * page, both built for the same domain taken from the launching intent, and an LcmTabLayout
 * switches between them. The domain is saved with the instance state, and a restore that finds it
 * closes the activity instead of rebuilding it.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.utils.Res;

import java.util.LinkedList;
import java.util.List;

public class LcmCustomMainActivity extends FragmentActivity {
    private final String TAG = LcmCustomMainActivity.class.getSimpleName();
    String domain;
    LcmCustomFaqFragment mCustomFaqFragment;
    LcmChatFragment mChatFragment;
    private List<Fragment> fragments;

    /**
     * Must run after setContentView, because it looks up view_pager_layout and custom_tl_tabs in
     * the inflated layout.
     */
    private void initViews() {
        fragments = new LinkedList<>();
        mCustomFaqFragment = LcmCustomFaqFragment.newInstance(domain);
        mChatFragment = LcmChatFragment.newInstance(domain);
        fragments.add(mCustomFaqFragment);
        fragments.add(mChatFragment);
        String faqTitle = Res.getString(this,"lcm_custom_faq");
        String manualTitle = Res.getString(this,"lcm_custom_manual");
        ViewPager viewPager = new ViewPager(this);

        // The pager needs an id because FragmentPagerAdapter uses the container id to name the
        // fragments it adds.
        viewPager.setId(Res.getId(this, "easy_vp"));
        FrameLayout layout = (FrameLayout) findViewById(Res.getId(this, "view_pager_layout"));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layout.addView(viewPager, lp);
        // Titles are indexed by page position, so their order must match fragments: FAQ at 0, chat
        // at 1.
        viewPager.setAdapter(new CsPagerAdapter(getSupportFragmentManager(), new String[]{faqTitle, manualTitle}));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                CSLog.i("viewPager","onPageScrollStateChanged:"+state);

                // Hides the soft keyboard whenever the pager's scroll state changes, so a keyboard
                // opened on one page does not stay over the next.
                InputMethodManager inputMethodManager =
                        (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
                if(inputMethodManager != null && inputMethodManager.isActive()){
                    CSLog.i("viewPager","======="+getCurrentFocus());
                    inputMethodManager.hideSoftInputFromWindow(
                            getWindow().getDecorView().getWindowToken(), 0);
                }
            }
        });
        LcmTabLayout lcmTabLayout = (LcmTabLayout) findViewById(Res.getId(this, "custom_tl_tabs"));
        lcmTabLayout.setViewPager(viewPager);
        lcmTabLayout.setTextColorResource(Res.getDrawable(this, "custom_tabs_color"));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restore that carries a saved domain finishes the activity rather than re-creating its
        // pages. A fresh start, or a restore whose saved domain is null, reads the intent and
        // builds the views.
        if (savedInstanceState != null) {
            String url = savedInstanceState.getString("domain");
            if (url == null) {
                domain = this.getIntent().getStringExtra("domain");
                setContentView(Res.getLayout(this, "lcm_custom_main"));
                initViews();
            } else {
                this.finish();
            }
        } else {
            domain = this.getIntent().getStringExtra("domain");
            setContentView(Res.getLayout(this, "lcm_custom_main"));
            initViews();
        }
    }

    /**
     * Stores the domain that onCreate checks on restore.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("domain",domain);
        super.onSaveInstanceState(outState);
    }

    /**
     * Finishes the activity. The View parameter is unused and only gives the method a
     * click-handler signature.
     */
    public void stopActivity(View view) {
        finish();
    }

    /**
     * Serves pages straight from the fragments list. The count comes from the list and the titles
     * from the array, so both need the same length or getPageTitle goes out of bounds.
     */
    class CsPagerAdapter extends FragmentPagerAdapter {

        private String[] titles;

        CsPagerAdapter(FragmentManager fm, String[] tls){
            super(fm);
            this.titles = tls;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

}
