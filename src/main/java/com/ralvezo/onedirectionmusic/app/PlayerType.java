/*
 * The one play mode, streaming; its ordinal travels in intents.
 */
package com.ralvezo.onedirectionmusic.app;

/** How tracks are played. The PLAYER_TYPE extra carries the ordinal, 0 for STREAM. */
public enum PlayerType {

	STREAM
}
