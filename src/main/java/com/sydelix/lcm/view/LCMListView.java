/*
 * ListView that measures its full content height instead of a scrolled window, so every row is
 * laid out.
 */
package com.sydelix.lcm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class LCMListView extends ListView {

    public LCMListView(Context context) {
        super(context);
    }

    public LCMListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LCMListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MAX_VALUE >> 2 fits the 30 size bits of a MeasureSpec. With AT_MOST, the list measures
        // every row, and the parent's height spec is ignored.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
