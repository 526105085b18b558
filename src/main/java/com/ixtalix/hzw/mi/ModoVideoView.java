/*
 * VideoView subclass that catches any exception thrown by setVolume and reports it through an
 * optional callback, so playback code is not stopped by it.
 */
package com.ixtalix.hzw.mi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.dueeeke.videoplayer.player.VideoView;

public class ModoVideoView extends VideoView {
    /**
     * Optional; when it is null, a failing setVolume only prints the stack trace.
     */
    private callbackVolumeError mCallbackVolumeError;

    public interface callbackVolumeError{
        void volumeError();
    }

    public void setCallbackVolumeError(ModoVideoView.callbackVolumeError callbackVolumeError){
        mCallbackVolumeError = callbackVolumeError;
    }

    public ModoVideoView(@NonNull Context context) {
        super(context);
    }

    public ModoVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ModoVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //处理部分设备上setVolume()的时候会引起异常
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        try {
            super.setVolume(leftVolume, rightVolume);
        }catch (Exception e){
            // PlayGameVideoActivity registers a callback here that treats a volume failure as the
            // end of playback.
            if (mCallbackVolumeError != null){
                mCallbackVolumeError.volumeError();
            }
            e.printStackTrace();
        }
    }
}
