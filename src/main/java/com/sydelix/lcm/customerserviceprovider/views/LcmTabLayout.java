package com.sydelix.lcm.customerserviceprovider.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one text tab per page, titled by the adapter's page titles. Tapping a
 * tab shows its page, and the tab of the shown page is in the selected state.
 */
public class LcmTabLayout extends HorizontalScrollView {
    private LinearLayout mTabsContainer;
    private ViewPager mViewPager;
    private ColorStateList mTextColor;
    private int mTabPadding;

    public LcmTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The tabs share the full width when they are narrower than the strip.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        // With fillViewport, the container stretches to at least the strip's width.
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
    }

    /**
     * The pager's adapter must be set before this call; the tabs are built from it once.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // Clears the tabs of any earlier call before building new ones.
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Tab i always stands for page i of the adapter.
            addTab(i, adapter.getPageTitle(i));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Marks the starting page, because onPageSelected fires only on a later change.
        selectTab(viewPager.getCurrentItem());
    }

    public void setTextColorResource(int resId) {
        // Applies the colors to existing tabs now; addTab gives them to later tabs. So this works
        // before or after setViewPager.
        mTextColor = getResources().getColorStateList(resId);
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            ((TextView) mTabsContainer.getChildAt(i)).setTextColor(mTextColor);
        }
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tab.setPadding(mTabPadding, 0, mTabPadding, 0);
        if (mTextColor != null) {
            tab.setTextColor(mTextColor);
        }
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(position);
            }
        });
        mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            mTabsContainer.getChildAt(i).setSelected(i == position);
        }
        // getChildAt returns null for an index with no tab, such as 0 with an empty adapter;
        // nothing is scrolled then.
        final View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            // Keeps the selected tab in view when the tabs are wider than the strip.
            post(new Runnable() {
                @Override
                public void run() {
                    // Centers the tab in the strip. With a strip 1000 px wide and a tab 200 px
                    // wide at left 900, it scrolls to 900 - 400 = 500. The scroll view clamps
                    // values outside the scroll range.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
    }
}
