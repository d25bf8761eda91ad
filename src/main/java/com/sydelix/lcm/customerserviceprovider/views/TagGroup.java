/*
 * A ViewGroup that flows its children, the tags added by appendTag, into rows like words in a line
 * of text. onMeasure and onLayout walk the children in the same order with the same spacings and
 * wrap rule, so the measured size fits the laid-out positions. GONE children take no space. Each
 * tag's click handler sets the checked state of every child, so after a tap only the tapped tag is
 * checked, and then it reports the tapped text.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lays tags out left to right and wraps them into a new row when the width is used up. Tapping a
 * tag checks it, unchecks the others and reports its text.
 */
public class TagGroup extends ViewGroup {
    private static final int CHECKED_BACKGROUND_COLOR = 0xFF3D8AF7;
    private static final int CHECKED_TEXT_COLOR = Color.WHITE;
    private static final int NORMAL_BACKGROUND_COLOR = Color.WHITE;
    private static final int NORMAL_BORDER_COLOR = 0xFFCCCCCC;
    private static final int NORMAL_TEXT_COLOR = 0xFF666666;

    /**
     * Gaps in pixels between tags in a row and between rows; both start at 8 dp.
     */
    private int horizontalSpacing;
    private int verticalSpacing;
    private OnTagClickListener mOnTagClickListener;

    public interface OnTagClickListener {
        void onTagClick(String tag);
    }

    public TagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        horizontalSpacing = dp2px(8);
        verticalSpacing = dp2px(8);
    }

    /**
     * Converts dp to px and drops any fraction: 8 dp at density 2.625 is 21 px.
     */
    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Room for tags in one row; the wrap test compares against this.
        int maxRowWidth = widthSize - getPaddingLeft() - getPaddingRight();

        // Children are measured first so their sizes can be read below.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int width = 0;
        int height = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        // A row's first tag always goes into that row, even when it is wider than the row, so the
        // loop never makes an empty row.
        boolean rowEmpty = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Wraps only when the row already holds a tag, the width is bounded, and adding the
            // gap and this tag would overflow. With maxRowWidth 300, a gap of 8 and three 100 px
            // tags: 100, then 100 + 8 + 100 = 208, then 208 + 8 + 100 = 316 > 300, so the third
            // tag starts row two.
            if (!rowEmpty && widthMode != MeasureSpec.UNSPECIFIED
                    && rowWidth + horizontalSpacing + childWidth > maxRowWidth) {
                // The finished row adds its height plus one row gap, and the new row starts with
                // this tag.
                width = Math.max(width, rowWidth);
                height += rowHeight + verticalSpacing;
                rowWidth = childWidth;
                rowHeight = childHeight;
            } else {
                rowWidth += (rowEmpty ? 0 : horizontalSpacing) + childWidth;
                rowHeight = Math.max(rowHeight, childHeight);
            }
            rowEmpty = false;
        }
        // The last row is never closed inside the loop, so it is added here; with no visible
        // children, width and height are just the padding.
        width = Math.max(width, rowWidth) + getPaddingLeft() + getPaddingRight();
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize caps the result at the given size under AT_MOST and uses that size as is
        // under EXACTLY.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right edge in the view's own coordinates, inside the padding.
        int maxRight = r - l - getPaddingRight();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int rowHeight = 0;
        boolean rowEmpty = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // left already includes the gap after the previous tag, so this is the onMeasure test
            // applied to the view's final width: it wraps when the gap plus this tag would pass
            // the right padding.
            if (!rowEmpty && left + childWidth > maxRight) {
                left = getPaddingLeft();
                // The next row starts below the tallest tag of the row just finished.
                top += rowHeight + verticalSpacing;
                rowHeight = 0;
            }
            child.layout(left, top, left + childWidth, top + childHeight);
            // Adds a gap after every tag, even the last one in a row; that trailing gap is never
            // used, because the next row resets left.
            left += childWidth + horizontalSpacing;
            rowHeight = Math.max(rowHeight, childHeight);
            rowEmpty = false;
        }
    }

    /**
     * Adds a tag at the end, so getTagAt(getChildCount() - 1) returns it.
     */
    public void appendTag(CharSequence tag) {
        final TagView tagView = new TagView(getContext());
        tagView.setText(tag);
        tagView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < getChildCount(); i++) {
                    // Every child is cast to TagView, so only tags from appendTag should be added.
                    // Tapping a tag that is already checked leaves it checked.
                    getTagAt(i).setChecked(getChildAt(i) == tagView);
                }
                if (mOnTagClickListener != null) {
                    // Reports the tag's current text, which is the appended text unless it was
                    // changed later.
                    mOnTagClickListener.onTagClick(tagView.getText().toString());
                }
            }
        });
        addView(tagView);
    }

    public TagView getTagAt(int index) {
        return (TagView) getChildAt(index);
    }

    public void setHorizontalSpacing(int px) {
        horizontalSpacing = px;
        // Runs measure and layout again so both use the new gap.
        requestLayout();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mOnTagClickListener = listener;
    }

    /**
     * One tag: a rounded label, outlined when unchecked and filled when checked.
     */
    public class TagView extends TextView {
        /**
         * Starts false, so a new tag is drawn outlined.
         */
        private boolean isChecked;

        public TagView(Context context) {
            super(context);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setGravity(Gravity.CENTER);
            setSingleLine();
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            setPadding(dp2px(12), dp2px(6), dp2px(12), dp2px(6));
            updateCheckedState();
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
            updateCheckedState();
        }

        private void updateCheckedState() {
            // A new drawable is built each time, so the unchecked border never stays on a checked
            // tag.
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp2px(14));
            if (isChecked) {
                background.setColor(CHECKED_BACKGROUND_COLOR);
                setTextColor(CHECKED_TEXT_COLOR);
            } else {
                background.setColor(NORMAL_BACKGROUND_COLOR);
                background.setStroke(dp2px(1), NORMAL_BORDER_COLOR);
                setTextColor(NORMAL_TEXT_COLOR);
            }
            setBackgroundDrawable(background);
        }
    }
}
