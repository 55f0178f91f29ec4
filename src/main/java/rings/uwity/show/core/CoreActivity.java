package rings.uwity.show.core;

import rings.uwity.show.base.BaseActivity;
import rings.uwity.show.config.ConfigManager;
import rings.uwity.show.loginAndVip.ui.VipCenterActivity;

/**
 * Base of the screens whose later items are for VIPs: showDownloadPage lets a VIP go on at once
 * (onSetupComplete); anyone else is sent to the VIP centre and the item stays held.
 */
public abstract class CoreActivity extends BaseActivity {
    protected void showDownloadPage() {
        if (ConfigManager.getInstance().isVip()) {
            onSetupComplete();
        } else {
            VipCenterActivity.start(this);
        }
    }

    /**
     * What showDownloadPage lets through.
     */
    protected void onSetupComplete() {
    }
}
