package rxhttp.wrapper.param;

/** Part of the RxHttp replacement: a POST with a form body. */
public class RxHttpFormParam extends RxHttp {
    RxHttpFormParam(String url) {
        super(url, true);
    }
}
