/*
 * ScrollView whose height is capped to a fraction of the screen height, chosen by orientation.
 * Content taller than the cap scrolls. The height spec from the parent is ignored and replaced by
 * this cap.
 */
package com.sydelix.lcm.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMLog;

/**
 * 带高度约束的ScrollView，当内容高度大于设定的高度时，出现滚动条
 */
public class LCMScrollView extends ScrollView {
    private static final String TAG = LCMScrollView.class.getSimpleName();
    private Context mContext;

    public LCMScrollView(Context context) {
        super(context);
        init(context);
    }

    public LCMScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LCMScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Kept for onMeasure, which needs the display metrics and the current orientation.
        mContext = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        double heightRatio = Utils.getDeviceOrientation(mContext) == Configuration.ORIENTATION_PORTRAIT ? 0.5 : 0.3;
        // Portrait on a 1920-pixel-tall screen caps the height at 960. Landscape at 1080 caps it
        // at 324.
        int expandSpec = MeasureSpec.makeMeasureSpec((int) (heightRatio * metrics.heightPixels), MeasureSpec.AT_MOST);
        LCMLog.d(TAG, "getHeight:" + getHeight());
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
