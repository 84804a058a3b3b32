/*
 * Pairs a started MediaPlayer with whether it may seek: supports reports that flag for SEEK_TO,
 * and seekTo goes straight to the player without checking it.
 */
package com.mivorio.dev528355.app507036;

import android.media.MediaPlayer;

/**
 * What the service may do with its started player. A live stream cannot be sought.
 */
class PlaybackControls {
	enum Action {
		SEEK_TO
	}

	private final MediaPlayer player;
	private final boolean seekable;

	PlaybackControls(MediaPlayer player, boolean seekable) {
		this.player = player;
		this.seekable = seekable;
	}

	boolean supports(Action action) {
		return action == Action.SEEK_TO && seekable;
	}

	void seekTo(int milliseconds) {
		player.seekTo(milliseconds);
	}
}
