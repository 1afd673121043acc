/*
 * Immutable description of one track: names, art and sound file names, duration.
 */
package com.qualebex.nota

class Track(
	val name: String,
	val artist: String,
	val artFilename: String,
	val soundFilename: String,
	val durationSecs: Int
)
