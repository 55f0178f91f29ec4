package com.edmodo.cropper.a;

/**
 * One crop ratio of the wallpaper editor: its icon, whether the ratio is fixed, and the ratio
 * (aspectX : aspectY) when it is. (Own code; kept where its callers look for it.)
 */
public class a {
    private final int icon;
    private final boolean fixed;
    private final int aspectX;
    private final int aspectY;

    public a(int icon, boolean fixed) {
        this(icon, fixed, 1, 1);
    }

    public a(int icon, boolean fixed, int aspectX, int aspectY) {
        this.icon = icon;
        this.fixed = fixed;
        this.aspectX = aspectX;
        this.aspectY = aspectY;
    }

    /** aspectX */
    public int a() {
        return aspectX;
    }

    /** aspectY */
    public int b() {
        return aspectY;
    }

    /** the icon */
    public int c() {
        return icon;
    }

    /** whether the ratio is fixed */
    public boolean d() {
        return fixed;
    }
}
