/*
 * Audio player screen that reads a title, a cover image and an audio path from intent extras,
 * plays the path in a MediaPlayer and offers to download it. initViews builds the top bar and
 * loading tip, then initControls wires the seek bar and buttons, then initPlayer starts
 * asynchronous preparation. onPrepared sets the seek bar range to the duration, closes the tip and
 * starts playback. A scheduled executor posts an empty message every 50 ms to progressHandler,
 * which on the main thread copies the player position into the seek bar and elapsed label unless
 * the user is dragging. onDestroy shuts the executor down and stops, releases and drops the
 * player.
 */
package com.dalravik.bcut.down.activity;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.base.BaseActivity;
import com.dalravik.bcut.down.data.DownloadCallback;
import com.dalravik.bcut.down.data.DownloadUtils;
import com.dalravik.bcut.down.data.MediaUtils;
import com.dalravik.bcut.down.data.PermissionUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class IdiomAudioActivity extends BaseActivity {
    /**
     * Id-to-view cache, created on first use by findViewByIdCached and keyed by boxed view ids.
     */
    private HashMap viewCache;
    /**
     * True from onStartTrackingTouch until onStopTrackingTouch. During that time progressHandler
     * skips its updates, so the thumb is not pulled out from under the finger.
     */
    private boolean seeking;
    private MediaPlayer mediaPlayer = null;
    /**
     * Created in initPlayer, which initViews always calls, and shut down in onDestroy.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    /**
     * Filled from intent extras through String.valueOf, so a missing extra becomes the text "null"
     * rather than staying empty.
     */
    private String title = "";
    private String imageUrl = "";
    private String audioPath = "";
    // Refreshes the seek bar and elapsed time while the user is not dragging
    private Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops messages that arrive while the user is dragging, or after onDestroy has
            // cleared the player.
            if (IdiomAudioActivity.this.mediaPlayer == null || IdiomAudioActivity.this.seeking) {
                return;
            }
            MediaPlayer mediaPlayer = IdiomAudioActivity.this.mediaPlayer;
            int currentPosition = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
            SeekBar sb_idiom = (SeekBar) IdiomAudioActivity.this.findViewByIdCached(R.id.sb_idiom);
            // Positions are in milliseconds and match the seek bar scale, because onPrepared sets
            // the bar's maximum to getDuration().
            sb_idiom.setProgress(currentPosition);
            TextView tv_time1 = (TextView) IdiomAudioActivity.this.findViewByIdCached(R.id.tv_time1);
            tv_time1.setText(MediaUtils.formatTime(currentPosition));
        }
    };

    private final void initControls() {
        ((SeekBar) findViewByIdCached(R.id.sb_idiom)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Movement during a drag is ignored. The player and the elapsed label follow only when
            // the drag is released.
            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStartTrackingTouch(SeekBar seekBar) {
                IdiomAudioActivity.this.seeking = true;
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStopTrackingTouch(SeekBar seekBar) {
                // seeking is cleared before seekTo. The elapsed label is then set from the seek
                // bar rather than from the player, so it shows the chosen point even before the
                // seek completes.
                IdiomAudioActivity.this.seeking = false;
                MediaPlayer mediaPlayer = IdiomAudioActivity.this.mediaPlayer;
                if (mediaPlayer != null) {
                    SeekBar sb_idiom = (SeekBar) IdiomAudioActivity.this.findViewByIdCached(R.id.sb_idiom);
                    mediaPlayer.seekTo(sb_idiom.getProgress());
                }
                TextView tv_time1 = (TextView) IdiomAudioActivity.this.findViewByIdCached(R.id.tv_time1);
                SeekBar sb_idiom2 = (SeekBar) IdiomAudioActivity.this.findViewByIdCached(R.id.sb_idiom);
                tv_time1.setText(MediaUtils.formatTime(sb_idiom2.getProgress()));
            }
        });
        ((QMUIAlphaImageButton) findViewByIdCached(R.id.ib_backward)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                MediaPlayer mediaPlayer = IdiomAudioActivity.this.mediaPlayer;
                // Rewinds 5000 ms only when the result stays above zero. At 12000 ms it seeks to
                // 7000. At 3200 ms (giving -1800) or exactly 5000 ms (giving 0) nothing happens,
                // rather than jumping to the start.
                int currentPosition = (mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0) - 5000;
                if (currentPosition > 0) {
                    MediaPlayer mediaPlayer2 = IdiomAudioActivity.this.mediaPlayer;
                    if (mediaPlayer2 != null) {
                        mediaPlayer2.seekTo(currentPosition);
                    }
                    MediaPlayer mediaPlayer3 = IdiomAudioActivity.this.mediaPlayer;
                    // When paused, the bar is moved here at once; during playback the next
                    // progress tick moves it.
                    if (mediaPlayer3 != null && !mediaPlayer3.isPlaying()) {
                        SeekBar sb_idiom = (SeekBar) IdiomAudioActivity.this.findViewByIdCached(R.id.sb_idiom);
                        sb_idiom.setProgress(currentPosition);
                    }
                }
            }
        });
        ((QMUIAlphaImageButton) findViewByIdCached(R.id.ib_play)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                if (IdiomAudioActivity.this.mediaPlayer == null) {
                    QMUIAlphaImageButton ib_play = (QMUIAlphaImageButton) IdiomAudioActivity.this.findViewByIdCached(R.id.ib_play);
                    ib_play.setImageResource(R.mipmap.ls_zt);
                    MediaPlayer mediaPlayer = IdiomAudioActivity.this.mediaPlayer;
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                        return;
                    }
                    return;
                }
                MediaPlayer mediaPlayer2 = IdiomAudioActivity.this.mediaPlayer;
                // When not playing (paused or finished), shows ls_zt and starts; when playing,
                // shows ls_bf and pauses. So ls_zt marks running playback and ls_bf marks a
                // stopped state.
                if (mediaPlayer2 == null || !mediaPlayer2.isPlaying()) {
                    QMUIAlphaImageButton ib_play2 = (QMUIAlphaImageButton) IdiomAudioActivity.this.findViewByIdCached(R.id.ib_play);
                    ib_play2.setImageResource(R.mipmap.ls_zt);
                    MediaPlayer mediaPlayer3 = IdiomAudioActivity.this.mediaPlayer;
                    if (mediaPlayer3 != null) {
                        mediaPlayer3.start();
                        return;
                    }
                    return;
                }
                QMUIAlphaImageButton ib_play3 = (QMUIAlphaImageButton) IdiomAudioActivity.this.findViewByIdCached(R.id.ib_play);
                ib_play3.setImageResource(R.mipmap.ls_bf);
                MediaPlayer mediaPlayer4 = IdiomAudioActivity.this.mediaPlayer;
                if (mediaPlayer4 != null) {
                    mediaPlayer4.pause();
                }
            }
        });
        ((QMUIAlphaImageButton) findViewByIdCached(R.id.ib_forward)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                int currentPosition;
                int duration;
                IdiomAudioActivity idiomAudioActivity = IdiomAudioActivity.this;
                MediaPlayer mediaPlayer = idiomAudioActivity.mediaPlayer;
                if (mediaPlayer != null) {
                    currentPosition = mediaPlayer.getCurrentPosition();
                } else {
                    currentPosition = 0;
                }
                // Skips forward 5000 ms only if the target is before the end. With 58000 ms played
                // of 60000, the target 63000 is ignored rather than clamped. Without a player the
                // duration reads 0 and nothing moves.
                int targetPosition = currentPosition + 5000;
                MediaPlayer mediaPlayer2 = IdiomAudioActivity.this.mediaPlayer;
                if (mediaPlayer2 != null) {
                    duration = mediaPlayer2.getDuration();
                } else {
                    duration = 0;
                }
                if (targetPosition < duration) {
                    MediaPlayer mediaPlayer3 = IdiomAudioActivity.this.mediaPlayer;
                    if (mediaPlayer3 != null) {
                        mediaPlayer3.seekTo(targetPosition);
                    }
                    MediaPlayer mediaPlayer4 = IdiomAudioActivity.this.mediaPlayer;
                    if (mediaPlayer4 != null && !mediaPlayer4.isPlaying()) {
                        SeekBar sb_idiom = (SeekBar) IdiomAudioActivity.this.findViewByIdCached(R.id.sb_idiom);
                        sb_idiom.setProgress(targetPosition);
                    }
                }
            }
        });
    }

    private final void initPlayer() {
        String url = String.valueOf(getIntent().getStringExtra("img"));
        this.imageUrl = url;
        // Only an explicitly empty img extra skips the Glide load. A missing extra arrives as
        // "null" and is still loaded, with the launcher icon as placeholder.
        if (!(url.length() == 0)) {
            ((RequestBuilder) Glide.with(this.activity).load(this.imageUrl).placeholder(R.mipmap.ic_launcher)).into((QMUIRadiusImageView2) findViewByIdCached(R.id.iv_cover));
        }
        // Any earlier player is stopped and dropped before the new one is made.
        if (this.mediaPlayer != null) {
            MediaPlayer mediaPlayer = this.mediaPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            this.mediaPlayer = null;
        }
        // Two core threads serve the single periodic progress task scheduled below.
        this.scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(2);
        this.mediaPlayer = new MediaPlayer();
        String path = String.valueOf(getIntent().getStringExtra("path"));
        this.audioPath = path;
        try {
            this.mediaPlayer.setDataSource(path);
            // Listeners are attached just after prepareAsync. MediaPlayer delivers callbacks
            // through the creating thread's looper, here the main thread, so onPrepared cannot run
            // before this method returns.
            this.mediaPlayer.prepareAsync();
            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override // android.media.MediaPlayer.OnPreparedListener
                public final void onPrepared(MediaPlayer it) {
                    // Closes the loading tip that initViews showed.
                    IdiomAudioActivity.this.dismissTipDialog();
                    int duration = it.getDuration();
                    SeekBar sb_idiom = (SeekBar) IdiomAudioActivity.this.findViewByIdCached(R.id.sb_idiom);
                    sb_idiom.setMax(duration);
                    TextView tv_time2 = (TextView) IdiomAudioActivity.this.findViewByIdCached(R.id.tv_time2);
                    tv_time2.setText(MediaUtils.formatTime(duration));
                    QMUIAlphaImageButton ib_play = (QMUIAlphaImageButton) IdiomAudioActivity.this.findViewByIdCached(R.id.ib_play);
                    ib_play.setImageResource(R.mipmap.ls_zt);
                    it.start();
                }
            });
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override // android.media.MediaPlayer.OnCompletionListener
                public final void onCompletion(MediaPlayer it) {
                    QMUIAlphaImageButton ib_play = (QMUIAlphaImageButton) IdiomAudioActivity.this.findViewByIdCached(R.id.ib_play);
                    // On completion only the image is reset to ls_bf. The position stays at the
                    // end and the progress ticks keep running.
                    ib_play.setImageResource(R.mipmap.ls_bf);
                }
            });
            // A zero start delay and a 50 ms period give about 20 refreshes per second, each
            // passed to the main thread as message 0.
            this.scheduledThreadPoolExecutor.scheduleAtFixedRate(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    IdiomAudioActivity.this.progressHandler.sendEmptyMessage(0);
                }
            }, 0L, 50L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // If setup throws, the play icon shows the paused state, the loading tip closes and
            // the user is told.
            QMUIAlphaImageButton ib_play = (QMUIAlphaImageButton) findViewByIdCached(R.id.ib_play);
            ib_play.setImageResource(R.mipmap.ls_bf);
            dismissTipDialog();
            Toast.makeText(this.activity, "音频加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_idiom_audio;
    }

    @Override
    protected void initViews() {
        this.title = String.valueOf(getIntent().getStringExtra("title"));
        ((QMUITopBarLayout) findViewByIdCached(R.id.top_bar)).setTitle(this.title);
        ((QMUITopBarLayout) findViewByIdCached(R.id.top_bar)).addRightTextButton("下载", R.id.top_bar_right_image).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                // Requests MANAGE_EXTERNAL_STORAGE through PermissionUtils; audioPath is
                // downloaded under the screen title only once that is granted.
                PermissionUtils.requestPermission(IdiomAudioActivity.this.activity, new PermissionUtils.PermissionCallback() {
                    @Override // com.dalravik.bcut.down.data.PermissionUtils.PermissionCallback
                    public final void onGranted() {
                        IdiomAudioActivity.this.showTip("");
                        DownloadUtils.Companion companion = DownloadUtils.Companion;
                        BaseActivity mActivity = IdiomAudioActivity.this.activity;
                        // On success the tip closes and a toast names the target path; on error
                        // the tip just closes.
                        companion.download(mActivity, IdiomAudioActivity.this.audioPath, IdiomAudioActivity.this.title, new DownloadCallback() {
                            @Override // com.dalravik.bcut.down.data.DownloadCallback
                            public void onSuccess(String targetPath) {
                                IdiomAudioActivity.this.dismissTipDialog();
                                Toast.makeText(IdiomAudioActivity.this.activity, "下载成功，可在" + targetPath + "中查看", Toast.LENGTH_SHORT).show();
                            }

                            @Override // com.dalravik.bcut.down.data.DownloadCallback
                            public void onError() {
                                IdiomAudioActivity.this.dismissTipDialog();
                            }
                        });
                    }
                }, "android.permission.MANAGE_EXTERNAL_STORAGE");
            }
        });
        setupContainers((FrameLayout) findViewByIdCached(R.id.fl_container1), (FrameLayout) findViewByIdCached(R.id.fl_container2));
        // The loading tip stays up until onPrepared or the setup catch block dismisses it.
        showTip("加载中");
        ((QMUITopBarLayout) findViewByIdCached(R.id.top_bar)).addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                IdiomAudioActivity.this.finish();
            }
        });
        // Controls are wired before initPlayer, so their listeners are in place by the time
        // playback starts.
        initControls();
        initPlayer();
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        // The progress ticker stops with the screen.
        this.scheduledThreadPoolExecutor.shutdown();
        // The player is stopped, released and cleared. Clearing it makes any progress message
        // still in the queue return early in progressHandler.
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        MediaPlayer mediaPlayer2 = this.mediaPlayer;
        if (mediaPlayer2 != null) {
            mediaPlayer2.release();
        }
        this.mediaPlayer = null;
    }

    public View findViewByIdCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        // If findViewById returns null, null is cached, so the lookup runs again on the next call.
        if (view == null) {
            View findViewById = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), findViewById);
            return findViewById;
        }
        return view;
    }
}
