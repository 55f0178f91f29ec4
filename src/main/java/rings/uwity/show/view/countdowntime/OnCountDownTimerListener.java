/*
 * Single-method listener interface that countdown code can call on finish.
 */
package rings.uwity.show.view.countdowntime;

/**
 * 倒计时结束回调接口
 *
 */
public interface OnCountDownTimerListener {
     void onFinish();
}
