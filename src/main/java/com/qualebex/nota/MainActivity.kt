/*
 * Shows the current track, its art, playback progress and play/skip controls, reading state from
 * Client and forwarding button taps to it. onResume reloads everything from Client, registers the
 * activity with App and starts a one-second timer that updates the progress views; onPause
 * reverses both. The handle and update methods are public, so state changes can be applied while
 * the screen is shown.
 */
package com.qualebex.nota

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.math.max

class MainActivity : TrackedActivity() {
	/**
	 * Set on every onResume and cancelled in onPause, so one refresh timer runs only while the
	 * screen is visible.
	 */
	private var progressTimer: Timer? = null

	companion object {
		/**
		 * Latch shared with SettingsActivity: cleared once a login screen has been started, and
		 * set again when the rotator leaves LOGGED_OUT.
		 */
		var loginEnabled = true
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// clipToOutline exists only from Lollipop on, so older devices show the art unclipped.
			findViewById<ImageView>(R.id.artImageView).clipToOutline = true
		}
	}

	override fun onResume() {
		super.onResume()

		App.instance?.mainActivity = this
		handlePlayerState(Client.playerState)
		handleRotatorState(Client.rotatorState)

		updateTrack()

		val timer = Timer()

		// Refresh the playback progress once per second
		timer.schedule(0, 1000) {
			// Timer callbacks run on a background thread, and views may only be touched on the UI
			// thread.
			runOnUiThread {
				val pos = Client.position
				findViewById<TextView>(R.id.progressTextView).text = formatDuration(pos)
				// Percentage of the track played, e.g. 45 of 180 seconds gives 25; the fallback of
				// 1 avoids dividing by zero when no track is set.
				findViewById<ProgressBar>(R.id.progressBar).progress = 100 * pos / (Client.track?.durationSecs ?: 1)
			}
		}
		progressTimer = timer
	}

	override fun onPause() {
		super.onPause()
		App.instance?.mainActivity = null
		progressTimer!!.cancel()
	}

	fun onPlayButtonClick(view: View) {
		Client.playOrPause()
	}

	fun onSkipButtonClick(view: View) {
		Client.skip()
	}

	fun onSettingsButtonClick(view: View) {
		startActivity(Intent(this, SettingsActivity::class.java))
	}

	fun handlePlayerState(state: PlayerState) {
		val imageResource = when (state) {
			PlayerState.STOPPED -> R.drawable.ic_main_play_button
			PlayerState.PAUSED -> R.drawable.ic_main_play_button
			PlayerState.PLAYING -> R.drawable.ic_main_pause_button
		}
		findViewById<ImageButton>(R.id.playImageButton).apply {
			setImageResource(imageResource)
		}
	}

	// Pads a non-square bitmap with transparency to make it square, centred
	private fun normalizeBitmap(bmp: Bitmap): Bitmap {
		if (bmp.width == bmp.height) {
			return bmp
		}

		// A 200x100 bitmap gives size 200 and is drawn at offset (0, 50).
		val size = max(bmp.width, bmp.height)
		val res = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
		res.apply {
			Canvas(this).let {
				it.drawColor(Color.TRANSPARENT)
				it.drawBitmap(bmp, (size - bmp.width) / 2.0f, (size - bmp.height) / 2.0f, null)
			}
		}

		// The input is recycled here, so callers must not use it afterwards; a square input is
		// returned as is and not recycled.
		bmp.recycle()

		return res
	}

	fun handleRotatorState(state: RotatorState) {
		// Ready tracks decide the buttons only while stopped; when paused or playing the buttons
		// are left untouched.
		if (Client.playerState == PlayerState.STOPPED) {
			val areReady = Client.areThereReadyTracks()
			findViewById<ImageButton>(R.id.playImageButton).apply {
				isEnabled = areReady
			}
			findViewById<ImageButton>(R.id.skipImageButton).apply {
				isEnabled = areReady
			}
		}

		if (state == RotatorState.LOGGED_OUT) {
			// Opens the login screen once per logged-out spell instead of on every state report.
			if (loginEnabled) {
				startActivity(Intent(this, LoginActivity::class.java))
				loginEnabled = false
			}
		} else {
			loginEnabled = true
		}
	}

	internal fun formatDuration(secs: Int): String {
		val mins = secs / 60
		val secs2 = secs % 60
		// 125 gives 02:05; minutes are not wrapped into hours, so 3725 gives 62:05.
		return String.format("%02d:%02d", mins, secs2)
	}

	fun updateTrack() {
		try {
			val track = Client.track
			if (track != null) {
				findViewById<TextView>(R.id.nameTextView).text = track.name
				findViewById<TextView>(R.id.artistTextView).text = track.artist
				// decodeFile yields null when the file is missing or cannot be decoded, which
				// falls back to the placeholder art.
				val artBmp = BitmapFactory.decodeFile(track.artFilename)
				if (artBmp != null) {
					findViewById<ImageView>(R.id.artImageView).apply {
						setImageBitmap(normalizeBitmap(artBmp))
					}
				} else {
					findViewById<ImageView>(R.id.artImageView).apply {
						setImageResource(R.drawable.ic_unknown_art)
					}
				}
				findViewById<TextView>(R.id.maxProgressTextView).apply {
					text = formatDuration(track.durationSecs)
				}
			} else {
				findViewById<TextView>(R.id.nameTextView).text = getString(R.string.unknown_track)
				findViewById<TextView>(R.id.artistTextView).text = getString(R.string.unknown_artist)
				findViewById<ImageView>(R.id.artImageView).apply {
					setImageResource(R.drawable.ic_unknown_art)
				}
				findViewById<TextView>(R.id.maxProgressTextView).apply {
					text = formatDuration(0)
				}
			}
			// Progress restarts at zero for a new track; the timer fills it in on its next tick.
			findViewById<ProgressBar>(R.id.progressBar).apply {
				progress = 0
			}
			findViewById<TextView>(R.id.progressTextView).apply {
				text = formatDuration(0)
			}
		} catch (e: Exception) {
			Log.e("Nota", e.message)
		}
	}
}
