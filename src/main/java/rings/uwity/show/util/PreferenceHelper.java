/*
 * A thin wrapper over one named SharedPreferences file in private mode that reads and writes long,
 * string and boolean values. Each call looks the file up again through the context, and every
 * write uses apply, which updates memory at once and saves to disk in the background.
 */
package rings.uwity.show.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
	private final Context context;
    private final String prefsName;

    public PreferenceHelper(
        Context context,
        String prefsName) 
    {
        this.context = context;
        this.prefsName = prefsName;
    }

    @SuppressLint("CommitPrefEdits")
    private SharedPreferences.Editor editor() {
        return preferences().edit();
    }

    private SharedPreferences preferences() {
        // getSharedPreferences returns the same cached instance for a given name, so looking it up
        // on every call is cheap.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defValue) {
        return preferences().getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = editor();
        editor.putLong(key, value);
        editor.apply();
    }

    public void putString(String key, String value) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = editor();
        editor.putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        editor().putBoolean(key, value).apply();
    }
}
