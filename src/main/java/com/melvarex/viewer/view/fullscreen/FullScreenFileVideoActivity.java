/*
 * Builds a full-screen VideoView from intent extras, sets looping on the player once it is ready,
 * attaches playback controls, seeks to the passed position and starts playing inside a black
 * layout.
 */
package com.melvarex.viewer.view.fullscreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a video enrichment full screen, a streamed URL (video_url_path_key) or a file
 * (file_video_path_key), from the playback position the reader passes.
 */
public class FullScreenFileVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        // Final because the prepared listener below reads it.
        final boolean loop = intent.getBooleanExtra("video_is_repeated_key", false);
        VideoView videoView = new VideoView(this);
        // The URL extra wins whenever it is present, even if a file path is also given.
        videoView.setVideoPath(intent.hasExtra("video_url_path_key") ? intent.getStringExtra("video_url_path_key") : intent.getStringExtra("file_video_path_key"));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Looping is set on the MediaPlayer, which the VideoView only hands out once the
                // video is prepared.
                mediaPlayer.setLooping(loop);
            }
        });
        MediaController mediaController = new MediaController(this);
        // The control bar is positioned against the video view.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // The position is in milliseconds, defaulting to 0; VideoView keeps a seek and a start
        // asked for before preparation and applies them once the video is ready.
        videoView.seekTo(intent.getIntExtra("playback_position_key", 0));
        videoView.start();

        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        // Centered on black, so any area the video does not cover stays black.
        rootLayout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(rootLayout);
    }
}
