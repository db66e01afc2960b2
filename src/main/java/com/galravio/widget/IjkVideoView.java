/*
 * Plays one video source at a time through android.media.MediaPlayer, tracking the player's
 * lifecycle in currentState and the caller's wish in targetState. setVideoURI frees any earlier
 * player, wires callbacks and starts asynchronous preparation, after which onPrepared replays a
 * pending start(). The SurfaceHolder callbacks attach the display whenever a surface exists,
 * whether it appears before or after the player. stopPlayback and release free the player and
 * return currentState to idle, and release(false) keeps targetState.
 */
package com.galravio.widget;

import java.io.IOException;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 视频播放视图：用android.media.MediaPlayer播放，画面显示在内部的SurfaceView（getRenderView()）上，
 * 准备完成、播放结束时把播放器（IMediaPlayer）交给监听。start()可在准备完成前调用，准备好后自动开始播放。
 */
public class IjkVideoView extends FrameLayout implements SurfaceHolder.Callback {
	/**
	 * States follow the MediaPlayer lifecycle; only PREPARED, PLAYING, PAUSED and COMPLETED let
	 * start, pause and position queries reach the player, as isInPlaybackState checks.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_COMPLETED = 5;

	private final RenderView renderView;
	private SurfaceHolder surfaceHolder;
	private AndroidMediaPlayer player;
	private int currentState = STATE_IDLE;
	// 调用者希望的状态（如准备中调用了start()）
	private int targetState = STATE_IDLE;
	private IMediaPlayer.OnPreparedListener onPreparedListener;
	private IMediaPlayer.OnCompletionListener onCompletionListener;

	public IjkVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		renderView = new RenderView(context);
		renderView.getHolder().addCallback(this);
		addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	public void setVideoURI(Uri uri) {
		// false keeps targetState, so a start() requested before switching sources makes the new
		// source play as soon as it is prepared.
		release(false);
		final AndroidMediaPlayer newPlayer = new AndroidMediaPlayer(new MediaPlayer());
		player = newPlayer;
		// The callbacks report newPlayer, the wrapper of this particular source, to the listeners.
		newPlayer.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				currentState = STATE_PREPARED;
				// 去掉停止播放时设的黑色背景，露出画面
				renderView.setBackground(null);
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(newPlayer);
				}
				if (targetState == STATE_PLAYING) {
					start();
				}
			}
		});
		newPlayer.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				currentState = STATE_COMPLETED;
				targetState = STATE_COMPLETED;
				if (onCompletionListener != null) {
					onCompletionListener.onCompletion(newPlayer);
				}
			}
		});
		newPlayer.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Once in error, start and pause do nothing and getCurrentPosition returns 0 until
				// a new source is set.
				currentState = STATE_ERROR;
				targetState = STATE_ERROR;
				// 已处理，不再回调播放结束
				return true;
			}
		});
		try {
			newPlayer.mediaPlayer.setDataSource(getContext(), uri);
			// If the surface does not exist yet, surfaceCreated attaches it later.
			if (surfaceHolder != null) {
				newPlayer.mediaPlayer.setDisplay(surfaceHolder);
			}
			newPlayer.mediaPlayer.prepareAsync();
			currentState = STATE_PREPARING;
		} catch (IOException | IllegalArgumentException e) {
			// The failed player stays assigned, so a later release or stopPlayback still frees it.
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
		}
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
		onCompletionListener = listener;
	}

	public void start() {
		if (isInPlaybackState()) {
			player.mediaPlayer.start();
			currentState = STATE_PLAYING;
		}
		// Recorded even before preparation ends, so onPrepared starts playback later.
		targetState = STATE_PLAYING;
	}

	public void pause() {
		if (isPlaying()) {
			player.mediaPlayer.pause();
			currentState = STATE_PAUSED;
		}
		// Clears a pending start, so a video that is still preparing will not start by itself.
		targetState = STATE_PAUSED;
	}

	public boolean isPlaying() {
		return isInPlaybackState() && player.mediaPlayer.isPlaying();
	}

	/** 当前播放位置（毫秒），未准备好时为0 */
	public int getCurrentPosition() {
		return isInPlaybackState() ? player.mediaPlayer.getCurrentPosition() : 0;
	}

	public void stopPlayback() {
		if (player != null) {
			player.mediaPlayer.stop();
			player.mediaPlayer.release();
			player = null;
			currentState = STATE_IDLE;
			// Unlike release(false), this also drops any pending start; the surface background is
			// not changed here.
			targetState = STATE_IDLE;
		}
	}

	/**
	 * 释放播放器
	 *
	 * @param clearTargetState 同时清除调用者希望的状态（不再在下一个视频准备好后自动播放）
	 */
	public void release(boolean clearTargetState) {
		if (player != null) {
			player.mediaPlayer.reset();
			player.mediaPlayer.release();
			player = null;
			currentState = STATE_IDLE;
			if (clearTargetState) {
				targetState = STATE_IDLE;
			}
		}
	}

	public RenderView getRenderView() {
		return renderView;
	}

	private boolean isInPlaybackState() {
		return player != null && currentState != STATE_ERROR && currentState != STATE_IDLE && currentState != STATE_PREPARING;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (player != null) {
			player.mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		if (player != null) {
			// Detaching keeps the player from drawing into a surface that is gone; surfaceCreated
			// reattaches it when it returns.
			player.mediaPlayer.setDisplay(null);
		}
	}

	/** 显示画面的SurfaceView */
	public static class RenderView extends SurfaceView {

		RenderView(Context context) {
			super(context);
		}

		/** 用黑色盖住最后一帧（停止播放后调用），下一个视频准备好时去掉 */
		public void setBackgroundWithBlack() {
			setBackgroundColor(Color.BLACK);
		}
	}

	/** 交给IMediaPlayer监听的播放器 */
	private static class AndroidMediaPlayer implements IMediaPlayer {
		/**
		 * IjkVideoView drives playback through this field directly; the wrapper only gives
		 * listeners an IMediaPlayer.
		 */
		final MediaPlayer mediaPlayer;

		AndroidMediaPlayer(MediaPlayer mediaPlayer) {
			this.mediaPlayer = mediaPlayer;
		}
	}
}
