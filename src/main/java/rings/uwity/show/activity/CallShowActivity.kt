/*
 * Shows a full-screen incoming-call display for the call that PhoneCallManager holds under
 * mainCallId. The display has a background image or a muted looping video taken from the saved
 * "showPath" preference, the caller's contact name and region, and two buttons that hang up or
 * reject. start packs the main call id, its sub call id and a foreground flag into the intent.
 * handleIntent reads the ids back, and refreshCallState draws the screen and registers
 * stateListener. Any state other than ringing, onStop, or either button ends the whole process
 * through exitApp; when the main call is gone, releaseSubCall either promotes the sub call or
 * exits.
 */
package rings.uwity.show.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Process
import android.provider.ContactsContract
import android.telecom.Call
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import java.io.File
import kotlin.system.exitProcess
import com.dalravik.bcut.down.App
import rings.uwity.show.R
import rings.uwity.show.base.BaseActivity
import rings.uwity.show.call.CallStateListener
import rings.uwity.show.call.PhoneCallManager
import rings.uwity.show.call.PhoneNumberInfo
import rings.uwity.show.util.PreferenceHelper
import rings.uwity.show.view.CustomVideoView

class CallShowActivity : BaseActivity() {
    companion object Starter {
        /**
         * Adds FLAG_ACTIVITY_NEW_TASK only when context is not an Activity, because starting an
         * activity from a context such as a service needs a new task. The sub call id is looked up
         * from PhoneCallManager at launch time, so it reflects the call pairing at that moment.
         */
        fun start(context: Context, mainCallId: String?, foregroundCall: Boolean?) {
            val intent = Intent(context, CallShowActivity::class.java)
            if (context !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                Log.d("TagCallShow", "set flags FLAG_ACTIVITY_NEW_TASK")
            }
            intent.putExtra("extra_main_call_id", mainCallId)
            intent.putExtra(
                "extra_sub_call_id",
                PhoneCallManager.requireInstance().getSubCallId(mainCallId)
            )
            intent.putExtra("extra_is_foreground", foregroundCall)
            context.startActivity(intent)
            Log.d(
                "TagCallShow",
                "=====actionStart  mainCallId:$mainCallId  ,getSubCallId:" + PhoneCallManager.requireInstance()
                    .getSubCallId(mainCallId)
            )
        }
    }

    /**
     * Stays empty until handleIntent runs. Every change goes through setMainCallId so that
     * PhoneCallManager's current call follows it.
     */
    private var mainCallId = ""
    /**
     * The call paired with the main one, or null. It is used once, by releaseSubCall, when the
     * main call disappears.
     */
    private var subCallId: String? = null
    private val stateListener: CallStateListener = object : CallStateListener {
        override fun onCallStateChanged(call: Call?, state: Int) {
            Log.d("TagCallShow", "onCallStateChaned: $mainCallId, $subCallId state = $state")
            // Anything other than ringing closes the call screen
            if (state != Call.STATE_RINGING) {
                exitApp()
            }
        }
    }

    override fun init() {
        Log.d("TagCallShow", "CallShow: init")
        // refreshCallState reads mainCallId, so the intent has to be parsed before it runs.
        handleIntent(intent)
        refreshCallState()
        // qtv_preview1 hangs up and qtv_preview2 rejects; both paths end the process.
        findViewById<QMUIAlphaTextView>(R.id.qtv_preview1).setOnClickListener {
            onHangUpClick(it)
        }
        findViewById<QMUIAlphaTextView>(R.id.qtv_preview2).setOnClickListener {
            onRejectClick(it)
        }
    }

    override fun getLayoutId(): Int {
        return com.dalravik.bcut.down.R.layout.activity_call_show
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Re-reads both ids from the new intent before redrawing, so a second call replaces the
        // one on screen.
        handleIntent(intent)
        refreshCallState()
    }

    override fun onStop() {
        super.onStop()
        // Any stop, including moving to the background, kills the process instead of only
        // finishing this activity.
        exitApp()
    }

    /**
     * Declared as Nothing because it never returns. It finishes every activity that App tracks and
     * then kills its own pid; exitProcess(0) only runs if killProcess has not already ended the
     * process.
     */
    private fun exitApp(): Nothing {
        Log.d("TagCallShow", "CallShow: exitApp")
        App.getInstance().finishAllActivities()
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    /**
     * With a sub call present, that call becomes the main call and the screen is redrawn for it.
     * subCallId is cleared before the redraw so that refreshCallState's mainCallId == subCallId
     * guard does not stop it. If the promoted call is also missing, refreshCallState comes back
     * here with a null sub id and the process exits.
     */
    private fun releaseSubCall() {
        subCallId?.let { subCallId ->
            setMainCallId(subCallId)
            this.subCallId = null
            refreshCallState()
        } ?: exitApp()
    }

    /**
     * Returns without touching tv_name when READ_CONTACTS is not granted. Otherwise it queries
     * contacts on a new thread and posts either the first match's display name or the raw number
     * to tv_name on the UI thread.
     */
    private fun requestContactName(phoneNumber: String) {
        if (!XXPermissions.isGranted(
                this, Permission.READ_CONTACTS
            )
        ) return

        var name = phoneNumber
        val queryThread = Thread {
            val fields = arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            )
            // Match the number with spaces or dashes stripped
            val selection = "REPLACE(data1, ?, ?)=? or REPLACE(data1, ?, ?)=?"
            // Each REPLACE strips one character kind from data1 (the phone number column) before
            // the comparison. For example, a stored "123 4567" matches an incoming "1234567"
            // through the first branch, and "123-4567" matches through the second.
            val args = arrayOf(" ", "", phoneNumber, "-", "", phoneNumber)
            val cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                fields,
                selection,
                args,
                null
            )
            if (cursor != null) {
                // The unconditional break makes this read at most the first row. When moveToFirst
                // is false there was no match, and name keeps the phone number.
                while (cursor.moveToFirst()) {
                    val contactName: String =
                        cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                    name = contactName
                    break
                }
                cursor.close()
            }
            runOnUiThread {
                val tvName = findViewById<TextView>(R.id.tv_name)
                tvName.text = name
            }
        }
        queryThread.start()
    }

    @SuppressLint("SetTextI18n")
    private fun refreshCallState() {
        val pm = PhoneCallManager.requireInstance()
        // A missing main call hands control to releaseSubCall, which either switches to the sub
        // call or exits.
        if (pm.getCall(mainCallId) == null) {
            releaseSubCall()
            return
        }

        // Equal ids mean the main call is also the sub call, and the screen is left as it is.
        if (mainCallId == subCallId) {
            return
        }
        // An empty "showPath" in the "myShow" preferences means no background is loaded.
        val preferenceHelper = PreferenceHelper(this, "myShow")
        val showPath: String = preferenceHelper.getString("showPath", "")
        loadBackground(showPath)
        pm.apply {
            // Clears this call's keep-alive flag before the state listener is attached.
            setKeepAlive(mainCallId, false)
            addStateListener(mainCallId, stateListener)
            val number = getPhoneNumber(mainCallId)
            requestContactName(number)
            val tvPhoneAddr = findViewById<TextView>(R.id.tv_address)
            tvPhoneAddr.text = PhoneNumberInfo.getProvince(number) + " " + PhoneNumberInfo.getCity(
                number
            )
        }
    }

    /**
     * Remote URLs that contain ".mp4" show a poster with that part swapped for ".jpg" (for example
     * clip.mp4 becomes clip.jpg) and then play the video. Other remote URLs load as images. A
     * local path loads only if the file exists, and it also plays as video when its extension maps
     * to a video MIME type.
     */
    private fun loadBackground(url: String?) {
        if (url.isNullOrEmpty()) {
            return
        }


        if (url.startsWith("http")) {
            //网络情况
            if (url.contains(".mp4")) {//网络视频
                Glide.with(this).load(url.replace(".mp4", ".jpg"))
                    .into(findViewById<ImageView>(R.id.image_view))
                setupVideo(url)
            } else {//网络照片
                Glide.with(this).load(url).into(findViewById<ImageView>(R.id.image_view))
            }
        } else {
            //本地的情况
            if (File(url).exists()) {
                //判断文件是否存在
                Glide.with(this).load(url).into(findViewById<ImageView>(R.id.image_view))
                // 获取文件扩展名
                val fileExtension = MimeTypeMap.getFileExtensionFromUrl(url)

                val extension = fileExtension ?: ""

                val mimeTypeMap = MimeTypeMap.getSingleton()
                val mimeType = mimeTypeMap.getMimeTypeFromExtension(extension)
                // 判断是否为视频格式
                if (mimeType != null && mimeType.contains("video")) {
                    setupVideo(url)
                }
            }
        }
    }

    /**
     * Plays the video muted and loops it by seeking to 0 on completion. The poster image is hidden
     * only once the player is prepared, so it stays on screen until playback can start. Exceptions
     * are printed, and the image is left in place.
     */
    private fun setupVideo(url: String?) {
        try {
            val videoView = findViewById<CustomVideoView>(R.id.video_view)
            videoView.setVideoPath(url)
            videoView.setOnPreparedListener { mp: MediaPlayer ->
                mp.setVolume(0f, 0f)
                val imageView = findViewById<ImageView>(R.id.image_view)
                imageView.visibility = View.GONE
                videoView.start()
            }
            videoView.setOnCompletionListener { mp: MediaPlayer? ->
                videoView.seekTo(0)
                videoView.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleIntent(intent: Intent?) {
        intent?.apply {
            // A missing main id becomes the empty string, which is still passed on to
            // PhoneCallManager.
            val mainCallId = getStringExtra("extra_main_call_id") ?: ""
            setMainCallId(mainCallId)
            val subCallId = getStringExtra("extra_sub_call_id")
            this@CallShowActivity.subCallId = subCallId
        }
    }

    private fun setMainCallId(mainCallId: String) {
        this.mainCallId = mainCallId
        PhoneCallManager.requireInstance().setCurrentCall(this.mainCallId)
    }

    /**
     * Hangs up the main call and then ends the process, so the sub call is not promoted.
     */
    fun onHangUpClick(view: View?) {
        PhoneCallManager.requireInstance().hangUp(mainCallId)
        exitApp()
    }

    fun onRejectClick(view: View?) {
        PhoneCallManager.requireInstance().reject(mainCallId)
        exitApp()
    }

}
