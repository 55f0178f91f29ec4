package rxhttp.wrapper.parse;

import java.io.IOException;

import okhttp3.Response;

/** Part of the RxHttp replacement: turns a response into a value. */
public interface Parser<T> {
    T onParse(Response response) throws IOException;
}
