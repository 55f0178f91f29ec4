package rings.uwity.show.util.oss;

import rings.uwity.show.config.ApiUrlMatcher;

/**
 * The file host's address for a stored path (the backend serves its files under "files/").
 */
public final class OssClient {
    private static final OssClient INSTANCE = new OssClient();

    public static OssClient getInstance() {
        return INSTANCE;
    }

    public String getUrl(String path) {
        return ApiUrlMatcher.BASE_URL + "files/" + path;
    }
}
