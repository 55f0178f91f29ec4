package rxhttp.wrapper.param;

/** Part of the RxHttp replacement: a GET with query parameters. */
public class RxHttpNoBodyParam extends RxHttp {
    RxHttpNoBodyParam(String url) {
        super(url, false);
    }
}
