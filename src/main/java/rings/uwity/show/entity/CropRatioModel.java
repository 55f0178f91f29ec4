package rings.uwity.show.entity;

/**
 * One crop ratio of the wallpaper editor: its icon, whether the ratio is fixed, and the ratio
 * (aspectX : aspectY) when it is.
 */
public class CropRatioModel {
    private final int icon;
    private final boolean fixed;
    private final int aspectX;
    private final int aspectY;

    public CropRatioModel(int icon, boolean fixed) {
        this(icon, fixed, 1, 1);
    }

    public CropRatioModel(int icon, boolean fixed, int aspectX, int aspectY) {
        this.icon = icon;
        this.fixed = fixed;
        this.aspectX = aspectX;
        this.aspectY = aspectY;
    }

    public int getAspectX() {
        return aspectX;
    }

    public int getAspectY() {
        return aspectY;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isFixed() {
        return fixed;
    }
}
