/*
 * Full-screen activity that plays one game video and hands the outcome back to the caller started
 * through open(), as PLAY_OK, PLAY_ERROR or PLAY_PASS. onCreate reads the extras and picks the
 * source: a bundled asset, a file under PreloadUtil.preloadPath, or the game domain over the
 * network. initVideo then wires a state listener that shows the loading view while preparing and
 * finishes on completion or error. A touch shows the pass button, which skips the video. Lifecycle
 * callbacks pause, resume and release the player and close the asset descriptor.
 */
package com.ixtalix.hzw.mi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.dueeeke.videoplayer.player.VideoView;
import com.lorriria.driverlibrary.preload.PreloadUtil;

import java.io.IOException;

public class PlayGameVideoActivity extends CheckPermissionsActivity {
    /**
     * Request code for startActivityForResult; the caller matches it in onActivityResult.
     */
    public static final int REQUEST_CODE_PLAY_GAME_VIDEO = 0x4101;

    /**
     * PLAY_ERROR has the value 0, the same as Activity.RESULT_CANCELED. A caller therefore cannot
     * tell it apart from a finish with no result set.
     */
    public static final int PLAY_ERROR = 0x00;
    public static final int PLAY_OK = 0x01;
    public static final int PLAY_PASS = 0x02;
    /**
     * Defaults, overwritten by the extras in onCreate. The extra for the SDK flag defaults to true
     * there, although this field starts false.
     */
    private boolean isResExists = true;
    private boolean isNetExists = true;
    private boolean isSdExists = false;
    private String videoPlayUrl = "";

    private ModoVideoView mPlayer;
    private AssetFileDescriptor fd; // the bundled video's descriptor, closed at destroy

    private ImageButton mBtnPass;

    Uri playerUri = Uri.parse("");

    /**
     * Puts the three flags and the relative video path into extras and starts the activity for a
     * result, so one of the PLAY_ codes comes back to the caller.
     */
    public static void open(Activity context, boolean isResExists, boolean isNetExists, boolean isSdkExists, String url){
        Intent intent = new Intent(context, PlayGameVideoActivity.class);
        intent.putExtra("IS_RES_EXISTS", isResExists);
        intent.putExtra("IS_NET_EXISTS", isNetExists);
        intent.putExtra("IS_SDK_EXISTS", isSdkExists);
        intent.putExtra("VIDEO_PLAY_URL", url);

        context.startActivityForResult(intent, REQUEST_CODE_PLAY_GAME_VIDEO);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_game_video);

        //全屏
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        mBtnPass = findViewById(R.id.btn_pass);

        //设置背景图
        Drawable drawablePass = getBaseContext().getResources().getDrawable(R.mipmap.ic_pass_store);
        mBtnPass.setImageDrawable(drawablePass);


        // 初始为不可见状态
        mBtnPass.setVisibility(View.GONE);
        mBtnPass.setOnClickListener( v -> {
            setResult(PLAY_PASS);
            doFinish();
        });


        Intent intent = getIntent();
        if (intent != null){
            this.isResExists = intent.getBooleanExtra("IS_RES_EXISTS", true);
            this.isNetExists = intent.getBooleanExtra("IS_NET_EXISTS", true);
            this.isSdExists = intent.getBooleanExtra("IS_SDK_EXISTS", true);

            String videoPlayUrl = intent.getStringExtra("VIDEO_PLAY_URL");
            // An empty or missing URL extra leaves videoPlayUrl as "".
            if (!TextUtils.isEmpty(videoPlayUrl)){
                this.videoPlayUrl = videoPlayUrl;
            }

            // Source choice. If the resource exists, the path stays relative to the assets.
            // Otherwise, if the SDK flag is set, the path is built under the preload directory.
            // Otherwise the domain is prefixed when there is network. With no network, finish() is
            // called but onCreate continues, and the activity closes with no result set.
            if (!isResExists){
                if (isSdExists){
                    //SDK存在
                    //视频路径
                    String domainPath = MainActivity.mGameDomain.replace("://", "/");
                    this.videoPlayUrl = PreloadUtil.preloadPath + domainPath + this.videoPlayUrl;
                }else {
                    //SDK不存在
                    if (isNetExists){
                        //有网络
                        this.videoPlayUrl = MainActivity.mGameDomain + this.videoPlayUrl;
                    }else {
                        //无网络且SDK与res都不存在，则直接退出
                        finish();
                    }
                }
            }
        }

        Log.d("TAG", "onCreate: " + this.videoPlayUrl);
        // On API levels below 21, initVideo never runs and mPlayer stays null. The null checks in
        // onResume, onPause and onDestroy rely on this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //只有在Android版本SDK_INT >= 21时视频才可以播放
            initVideo(isResExists, this.videoPlayUrl);
        }else {
            //直接返回播放错误
            onPlayError();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPlayer != null){
            mPlayer.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayer != null){
            mPlayer.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player before closing the asset descriptor it may be reading from.
        if (mPlayer != null){
            mPlayer.release();
        }
        if (fd != null){
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Left empty so the back key cannot leave the video; only completion, an error or the pass
     * button finish the activity.
     */
    @Override
    public void onBackPressed() {
    }

    private void doFinish() {
        finish();
    }

    /**
     * An asset path is formed as "game" + videoPlayUrl, so the relative path must start with a
     * separator: "/intro.mp4" opens "game/intro.mp4". The descriptor is kept in fd so onDestroy
     * can close it.
     */
    private void initVideo(boolean resExists, String videoPlayUrl) {
        //初始化便于视频播放监听
        mPlayer = findViewById(R.id.player);
        if (resExists){
            AssetManager assetManager = this.getResources().getAssets();
            try {
                fd = assetManager.openFd("game" + videoPlayUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mPlayer.setAssetFileDescriptor(fd);
        }else {
            mPlayer.setUrl(videoPlayUrl);
        }

        mPlayer.setPlayerBackgroundColor(this.getResources().getColor(R.color.black));
        mPlayer.setScreenScaleType(VideoView.SCREEN_SCALE_DEFAULT);
        mPlayer.setOnStateChangeListener(new VideoView.OnStateChangeListener() {
            @Override
            public void onPlayStateChanged(int playState) {
                // The loading view is shown while preparing or buffering and hidden once prepared
                // or buffered. Completion sends PLAY_OK and an error sends PLAY_ERROR, and both
                // finish the activity.
                if (playState == VideoView.STATE_BUFFERING|| playState == VideoView.STATE_PREPARING){
                    findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
                }
                if (playState == VideoView.STATE_BUFFERED || playState == VideoView.STATE_PREPARED){
                    findViewById(R.id.loadingView).setVisibility(View.GONE);
                }
                // 播放结束的情况
                if (playState == VideoView.STATE_PLAYBACK_COMPLETED){
                    onPlayCompleted();
                }
                // 播放错误的情况
                if (playState == VideoView.STATE_ERROR){
                    onPlayError();
                }
            }

            @Override
            public void onPlayerStateChanged(int playerState) {

            }
        });

        // A setVolume failure is reported as a normal completion, so the caller receives PLAY_OK.
        mPlayer.setCallbackVolumeError(() -> this.onPlayCompleted());
        mPlayer.start();
    }

    private void onPlayCompleted() {
        // 播放结束
        setResult(PLAY_OK);
        doFinish();
    }

    private void onPlayError() {
        // 播放失败
        setResult(PLAY_ERROR);
        doFinish();
    }


    /**
     * Delay after the finger is lifted before the pass button hides again.
     */
    private int showTimeoutMs = 3000;
    private long hideAtMs = 0;
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the hide that was posted
     * earlier.
     */
    private final Runnable hideAction = this::hide;

    /**
     * Does nothing when the button is already hidden; otherwise it also drops any pending hide.
     */
    public void hide() {
        if (isVisible()) {
            mBtnPass.setVisibility(View.GONE);
            mBtnPass.removeCallbacks(hideAction);
        }
    }

    public boolean isVisible() {
        return mBtnPass.getVisibility() == View.VISIBLE;
    }

    /**
     * Removes the pending hide first, so every release starts the full 3000 ms again instead of
     * queuing several hides. A timeout of zero or less leaves the button visible.
     */
    private void hideAfterTimeout() {
        mBtnPass.removeCallbacks(hideAction);
        if (showTimeoutMs > 0) {
            hideAtMs = SystemClock.uptimeMillis() + showTimeoutMs;
            mBtnPass.postDelayed(hideAction, showTimeoutMs);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A press shows the pass button until release; three seconds after release it hides again.
        if (ev.getAction() == MotionEvent.ACTION_DOWN){
            mBtnPass.setVisibility(View.VISIBLE);
            mBtnPass.removeCallbacks(hideAction);
        }else if (ev.getAction() == MotionEvent.ACTION_UP){
            hideAfterTimeout();
        }
        // The event is still dispatched normally, so the same tap that shows the button can also
        // reach it and its click.
        return super.dispatchTouchEvent(ev);
    }

    protected boolean initializePlayer() {
        return true;
    }
}
