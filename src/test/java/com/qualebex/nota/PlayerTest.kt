package com.qualebex.nota

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

private fun Device.playing(bad: String = "") {
	tracks("a", "b")
	loggedIn()
	media(bad)
	click(R.id.playImageButton)
}

private fun Device.image(id: Int) = shadowOf(main.findViewById<ImageView>(id).drawable).createdFromResId

private fun Device.text(id: Int) = main.findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class PlayTest {
	@Test
	fun playShowsTheFirstTrackAndItsProgress() {
		val device = Device()
		device.playing()
		assertEquals(listOf("Song a", "Artist a", "00:03"), listOf(device.name(), device.text(R.id.artistTextView), device.text(R.id.maxProgressTextView)))
		val art = device.main.findViewById<ImageView>(R.id.artImageView).drawable as BitmapDrawable
		assertEquals(File(device.tracksDir, "a.png").path, shadowOf(art.bitmap).createdFromPath)
		assertEquals(R.drawable.ic_main_pause_button, device.image(R.id.playImageButton))
		device.clock(1)
		device.until("progress") { device.text(R.id.progressTextView) == "00:01" }
		assertEquals(33, device.main.findViewById<ProgressBar>(R.id.progressBar).progress)
	}
}

@RunWith(RobolectricTestRunner::class)
class PauseTest {
	@Test
	fun pauseStopsTheProgressAndPlayResumes() {
		val device = Device()
		device.playing()
		device.clock(1)
		device.click(R.id.playImageButton)
		assertEquals(R.drawable.ic_main_play_button, device.image(R.id.playImageButton))
		device.clock(1)
		assertEquals(1, Client.position)
		device.click(R.id.playImageButton)
		assertEquals(PlayerState.PLAYING, Client.playerState)
		device.clock(1)
		assertEquals(2, Client.position)
	}
}

@RunWith(RobolectricTestRunner::class)
class SkipTest {
	@Test
	fun skipPlaysTheNextTrackAndWrapsRound() {
		val device = Device()
		device.playing()
		device.click(R.id.skipImageButton)
		assertEquals("Song b", device.name())
		device.click(R.id.skipImageButton)
		assertEquals("Song a", device.name())
	}
}

@RunWith(RobolectricTestRunner::class)
class TrackEndTest {
	@Test
	fun anEndedTrackStartsTheNext() {
		val device = Device()
		device.playing()
		device.clock(4)
		assertEquals("Song b", device.name())
		assertEquals(PlayerState.PLAYING, Client.playerState)
	}
}

@RunWith(RobolectricTestRunner::class)
class BadSoundTest {
	@Test
	fun aSoundThatCannotBeOpenedStopsAndPlayWorksAgain() {
		val device = Device()
		device.playing("a.mp3")
		assertEquals(PlayerState.STOPPED, Client.playerState)
		assertEquals(true, device.logs().any { it.startsWith("failed to play") })
		device.click(R.id.playImageButton)
		assertEquals("Song b", device.name())
	}
}
