/*
 * Static helpers that read an audio file's duration, list the .mp3 files under assets voice/ with
 * labels, build the crop ratio options, store a call-show path once phone permissions are granted,
 * and format milliseconds as clock text. The methods keep no state of their own; getVoiceList
 * reads assets through App.getContext(), and setRingtoneWithPermission works through
 * PhoneCallManager.requireInstance().
 */
package rings.uwity.show.util;

import android.Manifest;
import androidx.fragment.app.FragmentActivity;
import android.media.MediaMetadataRetriever;

import com.dalravik.bcut.down.R;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.dalravik.bcut.down.App;
import rings.uwity.show.call.PhoneCallManager;
import rings.uwity.show.entity.AnyCallback;
import rings.uwity.show.entity.CropRatioModel;
import rings.uwity.show.entity.DataModel;

import com.dalravik.bcut.down.data.PermissionUtils;

public class PlayerUtils
{
    public static long getAudioDuration(String filepath) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(filepath);

        // The duration comes back in milliseconds as text; if the file has no duration, the value
        // is null and Long.parseLong throws NumberFormatException to the caller.
        String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        return Long.parseLong(duration);
    }

    public static List<CropRatioModel> getCropRatios() {
        List<CropRatioModel> ratioArray = new ArrayList<>();
        // The first option passes only the false flag, with no sides; each other entry gives width
        // then height, e.g. 9 and 16.
        ratioArray.add(new CropRatioModel(R.mipmap.cj_ry, false));
        ratioArray.add(new CropRatioModel(R.mipmap.cj96, true, 9, 16));
        ratioArray.add(new CropRatioModel(R.mipmap.sj34, true, 3, 4));
        ratioArray.add(new CropRatioModel(R.mipmap.cj43, true, 4, 3));
        ratioArray.add(new CropRatioModel(R.mipmap.cj169, true, 16, 9));

        return ratioArray;
    }

    /**
     * singers and numbers are matched to asset files by position in the order list() returns, so
     * both arrays need one entry per ringtone (.mp3) in voice/.
     */
    public static List<DataModel> getVoiceList() {
        String[] singers = new String[] {
                "纯音乐 | 32秒",
                "纯音乐 | 32秒",
                "童星 | 23秒",
                "纯音乐 | 26秒",
                "欣欣 | 59秒",
                "熊酱包 | 44秒",
                "钢琴曲 | 18秒",
                "纯音乐 | 36秒",
                "纯音乐 | 27秒",
                "-- | 49秒",
                "童声 | 34秒",
                "笛声 | 33秒",
                "G.E.M | 41秒",
                "-- | 34秒",
                "-- | 32秒",
                "童声 | 36秒",
                "纯音乐 | 10秒",
                "纯音乐 | 28秒",
                "纯音乐 | 30秒",
                "群星 | 45秒",
                "纯音乐 | 43秒",
                "纯音乐 | 22秒",
                "群星 | 38秒",
        };

        String[] numbers = new String[] {
                "2w+", "2.1w+", "1.9w+", "1.3w+", "1.6w+", "2w+", "2w+", "1.5w+", "1.6w+", "1.3w+", "2.2w+", "2.6w+", "1.4w+", "1.5w+",
                "1.3w+", "1.4w+", "2.2w+", "1.7w+", "1.6w+", "1.4w+", "1.9w+", "2.1w+", "2.2w+"
        };
        List<DataModel> ret = new ArrayList<>();

        try {
            // AssetManager.list returns names without the folder, which is why "voice/" is added
            // back when building the path.
            String[] list2 = App.getContext().getAssets().list("voice/");
            if (list2 != null && list2.length > 0) {
                // i counts only .mp3 files, so skipped names do not shift the labels; a 24th .mp3
                // would index past both 23-entry arrays, and the catch below would return the list
                // built so far.
                int i = 0;
                for (String filename : list2) {
                    // voice/ also holds the audio cutter's lists (*.json): only the ringtones count.
                    if (!filename.endsWith(".mp3")) continue;
                    DataModel m = new DataModel();
                    // The title is the name up to the last dot, e.g. "rain.mp3" gives "rain".
                    m.title = filename.substring(0, filename.lastIndexOf("."));
                    m.path = "voice/" + filename;
                    m.singer = singers[i];
                    m.playerCount = numbers[i];
                    ret.add(m);
                    i++;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    public static void setRingtoneWithPermission(FragmentActivity activity, String ringtonePath, AnyCallback callback) {
        // An unsupported device gets a dialog that can't be cancelled, and the flow stops here
        // with no permission request and no callback.
        if (!PhoneCallManager.requireInstance().isSupported()) {
            QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(activity);
            builder.setCancelable(false);
            builder.setCanceledOnTouchOutside(false);
            builder.setMessage("手机不支持修改！无法设置");
            builder.addAction("知道了", (dialog, index) -> dialog.dismiss());
            builder.show();
            return;
        }
        // All ten permissions are requested in one call, and onDenied is empty, so a denial
        // produces neither a dialog nor a callback.
        PermissionUtils.requestPermission(activity,
                new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        PhoneCallManager manager = PhoneCallManager.requireInstance();
                        if (manager.isEnabled()) {
                            PreferenceHelper preferenceHelper = new PreferenceHelper(activity, "myShow");
                            // Stored under "showPath" in the "myShow" preferences file; a ringtone
                            // (.mp3) leaves the call show as it is.
                            if (!ringtonePath.endsWith(".mp3")) preferenceHelper.putString("showPath", ringtonePath);

                            if (callback != null) {
                                callback.onDone();
                            }
                        } else {
                            // When the manager is not enabled, requestEnable runs instead and the
                            // callback is not called.
                            manager.requestEnable(activity);
                        }
                    }

                    @Override
                    public void onDenied() {

                    }
                }, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.USE_SIP,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.ADD_VOICEMAIL,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_SETTINGS);
    }

    public static String formatMmSs(long ms) {
        // Minutes are not wrapped at 60, so 3725000 ms is 3725 s, giving 62 minutes and 5 seconds,
        // printed "62:05".
        long second = ms / 1000;
        long minite = second / 60;
        second %= 60;
        // A fixed locale keeps the digits the same whatever the device locale is.
        return String.format(Locale.CHINA, "%02d:%02d", minite, second);
    }

    public static String formatHhMmSs(long ms) {
        long second = ms / 1000;
        long minite = second / 60;
        // Hours come from the unwrapped minutes: 3725000 ms is 62 minutes, so 1 hour, 2 minutes
        // and 5 seconds, printed "01:02:05"; more than 99 hours widens the field.
        long hour = minite / 60;
        minite %= 60;
        second %= 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, minite, second);
    }

}
