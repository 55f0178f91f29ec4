package model;

/**
 * Part of the UpdateAppUtils replacement (com.teprinciple:updateapputils, not served; this is its
 * own package name): how the update dialog behaves.
 */
public class UpdateConfig {
    /** A forced update has no cancel button and cannot be dismissed. */
    private boolean force;
    private boolean alwaysShowDownLoadDialog;

    public boolean getForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean getAlwaysShowDownLoadDialog() {
        return alwaysShowDownLoadDialog;
    }

    public void setAlwaysShowDownLoadDialog(boolean alwaysShowDownLoadDialog) {
        this.alwaysShowDownLoadDialog = alwaysShowDownLoadDialog;
    }
}
