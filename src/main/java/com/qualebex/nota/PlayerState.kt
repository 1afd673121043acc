/*
 * Playback states; MainActivity shows the pause icon only for PLAYING.
 */
package com.qualebex.nota

enum class PlayerState {
	STOPPED,
	PAUSED,
	PLAYING,
}
