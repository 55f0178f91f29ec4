/*
 * Home screen that lists ringtones from PlayerUtils.getVoiceList, previews them with one shared
 * MediaPlayer, and saves a chosen asset and sets it as the system ringtone. Setting one goes: a
 * row click stores selectedPath, then doAction asks for permissions; a worker thread copies the
 * asset into the ringtone folder unless it is already there; then handleDownloadedPath goes
 * through PlayerUtils.setRingtoneWithPermission to setRingtone, which picks the scoped or legacy
 * MediaSaver call by SDK level. Preview state lives in playingModel, isPlaying and mediaPlayer,
 * and is kept in step with each row's isPlay flag through adapter notifications. Four buttons open
 * other screens or a media picker.
 */
package rings.uwity.show.fragment

import android.Manifest
import android.app.Activity
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.data.PermissionUtils
import com.dalravik.bcut.down.entity.PickerMediaParameter
import com.dalravik.bcut.down.entity.PickerMediaResult
import com.dalravik.bcut.down.view.PickerMediaContract
import java.io.File
import java.io.IOException
import org.jetbrains.anko.startActivity
import com.dalravik.bcut.down.App
import rings.uwity.show.activity.EditAudioHomeActivity
import rings.uwity.show.activity.EditWallPaperActivity
import rings.uwity.show.activity.MyWorksHomeActivity
import rings.uwity.show.activity.WallPaperActivity
import rings.uwity.show.base.BaseFragment
import rings.uwity.show.util.AssetUtil
import rings.uwity.show.util.MediaSaver
import rings.uwity.show.util.PlayerUtils

class RingtoneFragment : BaseFragment(), View.OnClickListener {
    private lateinit var musicAdapter: rings.uwity.show.adapter.MusicAdapter
    /**
     * The row most recently toggled; its isPlay flag is cleared when another row takes over or
     * playback completes.
     */
    private var playingModel: rings.uwity.show.entity.DataModel? = null
    /**
     * One player serves every row: reset before the next asset, released and nulled on stop.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var isPlaying = false

    private lateinit var pickerMedia: ActivityResultLauncher<PickerMediaParameter>
    /**
     * Asset path of the last clicked row; doAction reads it.
     */
    private var selectedPath: String = ""

    private fun showToast(view: View, s: String) {
        showSuccessTip(view, s)
    }

    private fun requestSaveRingtone() {
        PermissionUtils.requestPermission(
            activity,
            object : PermissionUtils.PermissionCallback {
                override fun onGranted() {
                    // The copy runs on a worker thread, and every UI step after it is sent back to
                    // the main thread, through runOnUiThread or a post on the list, unless the
                    // fragment has left its screen by then.
                    Thread {
                        val fileName = File(selectedPath).name
                        // The target is the ringtone folder plus the asset's file name, so saving
                        // the same row again finds the existing copy and skips the copy.
                        val newPath = App.getContext().getRingtonePath() + "/" + fileName
                        if (File(newPath).exists()) {
                            getActivity()?.runOnUiThread {
                                onFileReady(newPath)
                            }
                        } else {
                            AssetUtil.copyAsset(selectedPath, newPath)
                            // If the fragment has no view by now, view is null and neither the
                            // toast nor the ringtone step runs.
                            view?.findViewById<RecyclerView>(R.id.list)?.post {
                                showToast(requireView().findViewById<RecyclerView>(R.id.list), "下载成功~")
                                onFileReady(newPath)
                            }
                        }
                    }.start()
                }
            },
            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_SETTINGS
        )
    }

    private fun onFileReady(path: String) {
        handleDownloadedPath(path)
    }

    private fun requestPickMedia() {
        PermissionUtils.requestPermission(
            activity,
            object : PermissionUtils.PermissionCallback {
                override fun onGranted() {
                    val parameter = PickerMediaParameter()
                    pickerMedia.launch(parameter)
                }
            },
            Manifest.permission.MANAGE_EXTERNAL_STORAGE
        )
    }

    private fun onMediaPicked(result: PickerMediaResult) {
        if (result.isPicker) {

            // The picked file's path is passed under the key "Picture".
            requireActivity().startActivity<EditWallPaperActivity>("Picture" to result.firstPath)

        }
    }

    private fun onRingtoneSet(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The picked URI is written as the default phone ringtone, and a toast confirms it.
            val uri = result.data!!.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            RingtoneManager.setActualDefaultRingtoneUri(
                context, RingtoneManager.TYPE_RINGTONE, uri
            )
            Toast.makeText(requireActivity(), "设置成功~", Toast.LENGTH_SHORT).show()
        }
    }

    private fun onItemSelected(position: Int, model: rings.uwity.show.entity.DataModel) {
        // selectedPath must be stored before doAction, which reads it and does nothing while it is
        // empty.
        selectedPath = model.path
        // Row 0 saves and sets the ringtone at once; any other row goes through
        // requestAction.
        if (position == 0) {
            doAction()
        } else {
            requestAction()
        }
    }

    /**
     * Trace: tapping A while idle plays A and marks it. Tapping B while A plays takes the first
     * branch, because B.isPlay is false; the player is reset to B and A's row is cleared. Tapping
     * A again while it plays stops the player and clears A.
     */
    private fun onItemPlayToggled(model: rings.uwity.show.entity.DataModel) {
        // 切换播放
        if (!model.isPlay) {
            showLoadingWithMessage("")
            isPlaying = true
            playAudio(model.path)
        } else {
            stopPlayback()
            isPlaying = false
        }
        if (model !== playingModel && playingModel != null) {
            playingModel!!.isPlay = false
            musicAdapter.notifyItemChanged(musicAdapter.getItemPosition(playingModel))
        }
        playingModel = model
        // isPlaying may already be false here if playAudio failed, so the row never shows as
        // playing after an error.
        model.isPlay = isPlaying
        musicAdapter.notifyItemChanged(musicAdapter.getItemPosition(model))
    }

    /**
     * 铃声播放
     */
    private fun playAudio(assetPath: String) {
        try {
            // reset returns the existing player to idle, so a new data source can be set on it.
            if (mediaPlayer != null) {
                mediaPlayer?.reset()
            } else {
                mediaPlayer = MediaPlayer()
            }
            mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer?.setOnCompletionListener { mp -> onPlaybackCompleted(mp) }
            // openFd works only on assets stored uncompressed; otherwise it throws an IOException,
            // which the catch below handles.
            val afd = App.getContext().assets.openFd(assetPath)
            mediaPlayer?.setDataSource(
                afd.fileDescriptor, afd.startOffset, afd.length
            )
            // The player keeps its own reference to the descriptor, so the descriptor can be
            // closed once setDataSource returns.
            afd.close()
            // prepare is synchronous, so start can follow right away.
            mediaPlayer?.prepare()
            mediaPlayer?.start()
            mediaPlayer?.setOnPreparedListener { mp -> onPlayerPrepared(mp) }
        } catch (e: IOException) {
            dismissLoadingDialog()
            isPlaying = false
            e.printStackTrace()
        }

    }

    /**
     * Runs when a clip ends on its own; the player is kept for reuse and only the row's icon is
     * reset.
     */
    private fun onPlaybackCompleted(mp: MediaPlayer) {
        // 播放完成
        isPlaying = false
        if (playingModel != null) {
            playingModel!!.isPlay = false
            musicAdapter.notifyItemChanged(musicAdapter.getItemPosition(playingModel))
        }
    }

    private fun onPlayerPrepared(mp: MediaPlayer) {

        dismissLoadingDialog()
    }

    private fun handleDownloadedPath(path: String) {
        // An empty path skips the ringtone step.
        if (!TextUtils.isEmpty(path)) {
            Log.d("TagCallShow", "------------path $path")
            // The ringtone is applied only from inside the callback passed to
            // setRingtoneWithPermission.
            PlayerUtils.setRingtoneWithPermission(activity, path) {
                applyRingtoneAfterCopy(path)
            }
        }
    }

    private fun applyRingtoneAfterCopy(path: String?) {
        setRingtone(path!!)

    }

    fun setRingtone(path: String) {
        try {
            // From Android Q on, the scoped MediaSaver call is used; older versions use the legacy
            // call with the file's name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaSaver.setRingtoneScoped(context, path, RingtoneManager.TYPE_RINGTONE, false)
            } else {
                MediaSaver.setRingtoneLegacy(context, RingtoneManager.TYPE_RINGTONE, path, File(path).name, true)
            }
        } catch (e: IOException) {
            e.printStackTrace()

            Toast.makeText(requireActivity(), "设置失败", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Nulling the player makes the next playAudio create a fresh one, because a released player
     * cannot be reused.
     */
    private fun stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            dismissLoadingDialog()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.ring_fragment_home
    }

    override fun initViews() {

        // Result launchers must be registered before the fragment reaches STARTED, so this happens
        // in initViews.
        pickerMedia = registerForActivityResult(PickerMediaContract()) { result ->
            onMediaPicked(result)
        }
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onRingtoneSet(result) }

        musicAdapter = rings.uwity.show.adapter.MusicAdapter()
        val list = requireView().findViewById<RecyclerView>(R.id.list)
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
        list.layoutManager = layoutManager
        list.adapter = musicAdapter

        musicAdapter.setOnItemClickListener { position, model -> onItemSelected(position, model) }
        musicAdapter.setOnPlayClickListener { model -> onItemPlayToggled(model) }
        musicAdapter.setList(PlayerUtils.getVoiceList())

        requireView().findViewById<View>(R.id.ib_btn1).setOnClickListener(this)
        requireView().findViewById<View>(R.id.ib_btn2).setOnClickListener(this)
        requireView().findViewById<View>(R.id.ib_btn3).setOnClickListener(this)
        requireView().findViewById<View>(R.id.ib_btn4).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // Each branch compares the clicked view with a fresh lookup by id, and the first match
        // runs.
        when (view) {
            requireView().findViewById<View>(R.id.ib_btn1) -> {
                requireActivity().startActivity<EditAudioHomeActivity>()
            }


            requireView().findViewById<View>(R.id.ib_btn2) -> {
                requestPickMedia()
            }



            requireView().findViewById<View>(R.id.ib_btn3) -> {
                requireActivity().startActivity<WallPaperActivity>()
            }

            requireView().findViewById<View>(R.id.ib_btn4) -> {
                requireActivity().startActivity<MyWorksHomeActivity>()
            }
        }
    }

    override fun doAction() {
        super.doAction()

        if (selectedPath.isEmpty()) return

        // Posted so that the permission request runs on the main thread after the current event
        // has finished.
        requireView().findViewById<View>(R.id.ib_btn1).post {
            requestSaveRingtone()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // A ringtone still playing stops with the fragment.
        mediaPlayer?.release()
        super.onDestroy()
    }
}
