package tv.danmaku.ijk.media.player;

/**
 * Stand-in for ijkplayer's IMediaPlayer (ijkplayer-java is not served by Maven Central).
 * Only the listener types the app uses; com.galravio.widget.IjkVideoView plays through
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
