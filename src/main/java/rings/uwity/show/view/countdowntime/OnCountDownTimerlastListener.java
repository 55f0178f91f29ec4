/*
 * Single-method listener interface with one no-argument callback, onlasttimeListener.
 */
package rings.uwity.show.view.countdowntime;

public interface OnCountDownTimerlastListener {
     void onlasttimeListener();
}
