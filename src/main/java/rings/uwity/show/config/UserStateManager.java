package rings.uwity.show.config;

import rings.uwity.show.util.FuncSwitchUtils;

/**
 * Brings the signed-in user's state up to date with the backend (the VIP check).
 */
public final class UserStateManager {
    private static final UserStateManager INSTANCE = new UserStateManager();

    public static UserStateManager getInstance() {
        return INSTANCE;
    }

    public void refresh() {
        if (ConfigManager.getInstance().isLogin()) {
            FuncSwitchUtils.checkVipStatus();
        }
    }
}
