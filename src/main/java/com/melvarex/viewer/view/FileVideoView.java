/*
 * Plays a VIDEO enrichment inside its page zone through a VideoView with a MediaController.
 * Playback starts after the base class shows the view and pauses before its exit animation runs. A
 * double tap pauses and hands the current position to the listener.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.MediaController;
import android.widget.VideoView;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.VideoProperties;

/**
 * A VIDEO enrichment on its page: a video file of the enrichment folder, or a streamed URL, that
 * plays while the view is activated. A double tap pauses it and reports where it was, for the
 * fullscreen video to go on from there.
 */
public class FileVideoView extends BaseEnrichmentView {

    public interface OnFileVideoViewEventListener {
        void onDoubleTapOccurredAtTime(String enrichmentId, int playbackPosition);
    }

    private OnFileVideoViewEventListener onFileVideoViewEventListener;
    private VideoView videoView;

    public FileVideoView(Context context, Enrichment enrichment, String enrichmentPath, OnFileVideoViewEventListener onFileVideoViewEventListener) {
        super(context, enrichment);
        this.onFileVideoViewEventListener = onFileVideoViewEventListener;
        final VideoProperties videoProperties = (VideoProperties) enrichment.specificProperties;
        videoView = new VideoView(context);
        // A source that URLUtil takes as a URL is streamed; anything else is appended directly to
        // enrichmentPath, so that path must end with a separator ("dir/" plus "clip.mp4" gives
        // "dir/clip.mp4").
        videoView.setVideoPath(URLUtil.isValidUrl(videoProperties.source) ? videoProperties.source : enrichmentPath + videoProperties.source);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Looping is set on the MediaPlayer, which exists only once the video is prepared.
                mediaPlayer.setLooping(videoProperties.loop);
            }
        });
        MediaController mediaController = new MediaController(context);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    @Override
    public void activate() {
        super.activate();
        // Started after super.activate so playback begins with the view visible and its entry
        // animation running.
        videoView.start();
    }

    @Override
    public void deactivate() {
        // Paused first so the sound stops while the exit animation still shows the view.
        videoView.pause();
        super.deactivate();
    }

    @Override
    public void pauseMedia() {
        videoView.pause();
    }

    @Override
    protected void onDoubleTapOccurred() {
        videoView.pause();
        // The position, in milliseconds, is read after the pause so it matches the frame left on
        // screen.
        onFileVideoViewEventListener.onDoubleTapOccurredAtTime(enrichment.id, videoView.getCurrentPosition());
    }
}
