package rings.uwity.show.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalravik.bcut.down.App;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import rings.uwity.show.loginAndVip.model.User;
import rings.uwity.show.loginAndVip.model.UserEvent;

/**
 * The signed-in user and the start flags, kept in preferences. loadConfig reads the saved user
 * back at start; saving or clearing the user posts a UserEvent.
 */
public final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private static final String PREFS = "config";
    private User user;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void loadConfig() {
        String json = prefs().getString("user", null);
        user = json == null ? null : new Gson().fromJson(json, User.class);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        prefs().edit().putBoolean("firstLaunch", firstLaunch).apply();
    }

    public boolean isLogin() {
        return user != null;
    }

    public boolean isVip() {
        return user != null && user.isVip() == 1;
    }

    public User getUser() {
        return user;
    }

    /** The signed-in user's id, or "" when nobody is signed in. */
    public String getUserId() {
        return user == null ? "" : user.getId();
    }

    public void saveUser(User user) {
        this.user = user;
        prefs().edit().putString("user", new Gson().toJson(user)).apply();
        EventBus.getDefault().post(new UserEvent());
    }

    public void clearUser() {
        user = null;
        prefs().edit().remove("user").apply();
        EventBus.getDefault().post(new UserEvent());
    }
}
