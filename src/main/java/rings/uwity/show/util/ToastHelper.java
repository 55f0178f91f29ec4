/*
 * Shows a short toast centred on screen, with a custom layout holding an icon and a message.
 * showError and showInfo each build a fresh helper on the application context, inflate the view,
 * set the icon and text, then show it. An instance works only after initToast, because the setters
 * and show use the toast and views it creates.
 */
package rings.uwity.show.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalravik.bcut.down.R;

import com.dalravik.bcut.down.App;

@SuppressLint("InflateParams")
public class ToastHelper {
    private TextView textView;
    private ImageView iconView;
    private Toast toast = null;
    private Context context;

    public ToastHelper(Context context) {
        this.context = context;
    }

    public static void showError(String message) {
        ToastHelper helper = new ToastHelper(App.getContext());
        helper.initToast();
        helper.setIconResource(R.mipmap.icon_toast_error);
        helper.setMessage(message);
        helper.show();
    }

    public static void showInfo(String message)
    {
        ToastHelper helper = new ToastHelper(App.getContext());
        helper.initToast();
        helper.setIconResource(R.mipmap.icon_toast_info);
        helper.setMessage(message);
        helper.show();
    }

    public void initToast()
    {
        // Thanks to the null check, later calls keep the first toast and views instead of
        // inflating again.
        if (toast == null) {
            toast = new Toast(context);
            // Inflated with no parent, as a toast view has none; the layout must contain
            // tvErrorTips and ivToastIcon, or setMessage and setIconResource fail with
            // NullPointerException.
            View view = LayoutInflater.from(context).inflate(R.layout.view_toast, null, false);
            textView = (TextView) view.findViewById(R.id.tvErrorTips);
            iconView = (ImageView) view.findViewById(R.id.ivToastIcon);
            toast.setView(view);
            setGravity(Gravity.CENTER);
            setDuration(Toast.LENGTH_SHORT);
        }
    }

    public void setGravity(int gravity) {
        toast.setGravity(gravity, 0, 0);
    }

    public void setIconResource(int id) {
        iconView.setImageResource(id);
    }

    public void setDuration(int duration) {
        toast.setDuration(duration);
    }

    public void setMessage(String msg) {
        textView.setText(msg);
    }

    public void show() {
        toast.show();
    }
}
