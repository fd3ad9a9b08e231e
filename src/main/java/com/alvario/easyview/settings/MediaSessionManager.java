/*
 * Routes hardware media and volume keys to one app-wide listener, either through a media session
 * or through handleKeyEvent called with a key event. All state is static: the owning content mode,
 * the session, the listener and an enable flag. startSession replaces any existing session and
 * records its view as owner. releaseSession tears the session down only when called by that same
 * owner.
 */
package com.alvario.easyview.settings;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.alvario.easyview.ezview.ContentMode;

public class MediaSessionManager {
	public interface MediaKeyCallback {
		boolean onVolumeUp();  // KEYCODE_VOLUME_UP
		boolean onVolumeDown();  // KEYCODE_VOLUME_DOWN
		boolean onNext();  // KEYCODE_MEDIA_NEXT, KEYCODE_MEDIA_SKIP_FORWARD
		boolean onPrevious();  // KEYCODE_MEDIA_PREVIOUS, KEYCODE_MEDIA_SKIP_BACKWARD
		boolean onPlay();  // KEYCODE_MEDIA_PLAY
		boolean onPause(); // KEYCODE_MEDIA_PAUSE
	}

	public static ContentMode mode = ContentMode.AUTO;
	private static MediaSessionCompat session = null;
	private static MediaKeyCallback callback = null;
	private static boolean enabled = true;

	/**
	 * Does nothing unless view is the current owner, so one screen cannot release another's
	 * session. Ownership then resets to AUTO.
	 */
	public static void releaseSession(ContentMode view) {
		try {
			if (mode != view) return;

			mode = ContentMode.AUTO;
			if (session != null) session.release();
			session = null;
		} catch (Exception ignored) {
		}
	}

	public static void startSession(Context context, ContentMode view, MediaKeyCallback listener) {
		try {
			// Does nothing at API 21 and below.
			if (Build.VERSION.SDK_INT <= 21) return;

			// Releasing the current owner first clears any previous session, whichever view
			// started it.
			releaseSession(mode);
			releaseSession(view);

			// Both the stored preference and the local flag must be on. Otherwise no session is
			// created and mode stays AUTO.
			if (!AppSettings.isMediaSessionEnabled() || !isEnabled()) return;

			mode = view;
			session = new MediaSessionCompat(context, context.getPackageName());
			session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
					| MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			PlaybackStateCompat state = new PlaybackStateCompat.Builder()
					.setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE
							| PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
							| PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_FAST_FORWARD)
					.setState(PlaybackStateCompat.STATE_PAUSED, 0, 1.0f)
					.build();
			session.setPlaybackState(state);
			session.setActive(true);
			// A null listener keeps whatever callback was set before.
			if (listener != null) setCallback(listener);
			session.setCallback(new MediaSessionCompat.Callback() {
				@Override
				public void onStop() {
					super.onStop();
				}

				@Override
				public boolean onMediaButtonEvent(Intent mediaKey) {
					if (Intent.ACTION_MEDIA_BUTTON.equals(mediaKey.getAction())) {
						KeyEvent keyEvent = mediaKey.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
						if (keyEvent == null) return super.onMediaButtonEvent(mediaKey);

						int action = keyEvent.getKeyCode();
						int down = keyEvent.getAction();

						// Only the first key press is dispatched. Repeats, key-up events and keys
						// the listener declines with false fall through to the default handling.
						// Skip forward and backward are not matched here.
						if (keyEvent.getRepeatCount() == 0 && down == KeyEvent.ACTION_DOWN) {
							switch (action) {
								case KeyEvent.KEYCODE_VOLUME_UP:
									if (callback != null) if (callback.onVolumeUp()) return true;
									break;
								case KeyEvent.KEYCODE_VOLUME_DOWN:
									if (callback != null) if (callback.onVolumeDown()) return true;
									break;
								case KeyEvent.KEYCODE_MEDIA_NEXT:
									if (callback != null) if (callback.onNext()) return true;
									break;
								case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
									if (callback != null) if (callback.onPrevious()) return true;
									break;
								case KeyEvent.KEYCODE_MEDIA_PLAY:
									if (callback != null) if (callback.onPlay()) return true;
									break;
								case KeyEvent.KEYCODE_MEDIA_PAUSE:
									if (callback != null) if (callback.onPause()) return true;
									break;
								default:
									break;
							}
						}
					}
					return super.onMediaButtonEvent(mediaKey);
				}

				@Override
				public void onPause() {
					// Transport callbacks call the listener but ignore its return value.
					if (callback != null) callback.onPause();
					super.onPause();
				}

				@Override
				public void onPlay() {
					if (callback != null) callback.onPlay();
					super.onPlay();
				}

				@Override
				public void onSkipToNext() {
					if (callback != null) callback.onNext();
					super.onSkipToNext();
				}

				@Override
				public void onSkipToPrevious() {
					if (callback != null) callback.onPrevious();
					super.onSkipToPrevious();
				}
			});

			primeAudioTrack();
		} catch (Exception ignored) {
		}
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		MediaSessionManager.enabled = enabled;
	}

	public static void setCallback(MediaKeyCallback callback) {
		MediaSessionManager.callback = callback;
	}

	/**
	 * Maps a key to the listener, trying the passed keyCode first and the event's own code second.
	 * For example, keyCode 0 with a next-track event reaches onNext on the second pass. Unlike the
	 * session path, it does not filter repeats or key-up actions. It returns the listener's
	 * answer, or false for unmatched keys.
	 */
	public static boolean handleKeyEvent(int keyCode, KeyEvent event) {
		if (callback == null) return false;
		// first pass uses the given key code, second pass the event's own key code
		for (int times = 0; times < 2; times++) {
			if (times > 0) keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) return callback.onVolumeUp();
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return callback.onVolumeDown();
			if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) return callback.onNext();
			if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) return callback.onPrevious();
			if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) return callback.onPlay();
			if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) return callback.onPause();
			if (keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) return callback.onNext();
			if (keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) return callback.onPrevious();
		}
		return false;
	}

	/**
	 * Opens a 48 kHz stereo 16-bit streaming track with the minimum buffer size, starts and stops
	 * it at once, and always releases it in finally.
	 */
	private static void primeAudioTrack() {
		AudioTrack track = null;
		try {
			int sampleRate = 48000;
			int channelMask = AudioFormat.CHANNEL_OUT_STEREO;
			int encoding = AudioFormat.ENCODING_PCM_16BIT;
			int minBuffer = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask, encoding, minBuffer, AudioTrack.MODE_STREAM);
			track.play();
			track.stop();
		} catch (Exception ignored) {
		} finally {
			if (track != null) track.release();
		}
	}
}
