/*
 * Names the three ways a track can be played; fromString reads them from the resource strings.
 */
package com.mivorio.dev528355.app507036;

/**
 * How a track is played: a file (an asset, a local file or a remote file) plays to its end, a
 * stream plays live and cannot be cached or sought, a playlist link is expanded into tracks by the
 * screen's playlist manager. The names are the values of the AudioX_track_types arrays.
 */
public enum PlayerType {
	FILE,
	STREAM,
	PLAYLIST;

	public boolean isLiveStream() {
		return this == STREAM;
	}

	/**
	 * Reads a track type as written in the resources, ignoring case. Anything else is a file.
	 */
	public static PlayerType fromString(String value) {
		if (value != null) {
			for (PlayerType type : values()) {
				// The input is trimmed and case is ignored, so " stream " and "Stream" both give
				// STREAM; null, blank or unknown text falls through to FILE.
				if (type.name().equalsIgnoreCase(value.trim())) {
					return type;
				}
			}
		}
		return FILE;
	}
}
