package rings.uwity.show.config;

import com.dalravik.bcut.down.App;
import com.dalravik.bcut.down.R;

/**
 * The backend's base URL (the backend_url setting, ending in "/") and which request URLs are calls
 * of its API, the ones the interceptors encrypt and verify.
 */
public final class ApiUrlMatcher {
    public static final String BASE_URL = App.getContext().getString(R.string.backend_url);

    public static boolean matches(String url) {
        return url != null && url.startsWith(BASE_URL + "api/");
    }
}
