/*
 * Lookup table of notch width and height per device model, with MI_DEFAULT as the fallback size.
 */
package com.sydelix.lcm.store.dena.menubar.utils;

public enum MIUIUtils {
    MI_DEFAULT(560,89),
    MI8(560, 89),
    MI8_SE(540,89),
    MI8_Explorer(560,89),
    MI6_Pro(352,89);

    private int notchWidth;
    private int notchHeight;

    MIUIUtils(int notchWidth, int notchHeight) {
        this.notchWidth = notchWidth;
        this.notchHeight = notchHeight;
    }

    public int getNotchWidth() {
        return notchWidth;
    }

    /**
     * The setters change the enum constant itself, so a new size is seen by every caller that gets
     * that constant for the rest of the process.
     */
    public void setNotchWidth(int notchWidth) {
        this.notchWidth = notchWidth;
    }

    public int getNotchHeight() {
        return notchHeight;
    }

    public void setNotchHeight(int notchHeight) {
        this.notchHeight = notchHeight;
    }

    /**
     * Matching is exact and case-sensitive. A null or unknown model gets MI_DEFAULT.
     */
    public static MIUIUtils getNotch(String model) {
        // 小米机型尺寸列表
        return "MI 8".equals(model) ? MI8 :
                "MI 8 SE".equals(model) ? MI8_SE :
                        "MI8 Explorer Edition".equals(model) ? MI8_Explorer :
                                "Redmi 6 Pro".equals(model) ? MI6_Pro :
                                        MI_DEFAULT;
    }
}
