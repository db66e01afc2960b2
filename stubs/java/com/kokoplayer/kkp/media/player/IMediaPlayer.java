package com.kokoplayer.kkp.media.player;

/**
 * Stand-in for the kokoplayer library's IMediaPlayer (the library is not served by any registry).
 * Only the listener types the app uses; com.galravio.widget.KoKoVideoView plays through
 * android.media.MediaPlayer and hands its player to these listeners.
 */
public interface IMediaPlayer {

	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}
}
