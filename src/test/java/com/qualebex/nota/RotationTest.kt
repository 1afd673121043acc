package com.qualebex.nota

import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

private fun Device.has(vararg files: String) = files.all { File(tracksDir, it).exists() }

private fun Device.logoutAndLogin() {
	logout()
	login("ann@example.com", "secret")
}

/** Wi-Fi only and a cellular network; logged in from the settings screen. */
private fun Device.loginOnCellular() {
	registerUser("ann@example.com", "secret")
	start()
	back()
	tap(1)
	network(TRANSPORT_CELLULAR)
	tap(0)
	login("ann@example.com", "secret")
	until("the wait for Wi-Fi") { Client.rotatorState == RotatorState.WAITING_TO_DOWNLOAD }
}

@RunWith(RobolectricTestRunner::class)
class RotationTest {
	@Test
	fun loginDownloadsTheTracksAndEnablesPlay() {
		val device = Device()
		device.tracks("a", "b")
		device.loggedIn()
		assertTrue(device.has("a.mp3", "a.png", "b.mp3", "b.png"))
		assertTrue(device.main.findViewById<View>(R.id.playImageButton).isEnabled)
		assertTrue(device.main.findViewById<View>(R.id.skipImageButton).isEnabled)
	}
}

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
	@Test
	fun nextUpdateCleansTheRemovedTrackAndDownloadsTheNewOne() {
		val device = Device()
		device.tracks("a", "b")
		device.loggedIn()
		device.tracks("b", "c")
		device.logoutAndLogin()
		device.until("c") { Client.rotatorState == RotatorState.WAITING_TO_UPDATE && device.has("c.mp3", "c.png") }
		assertFalse(File(device.tracksDir, "a.mp3").exists() || File(device.tracksDir, "a.png").exists())
		assertTrue(device.has("b.mp3", "b.png"))
	}
}

@RunWith(RobolectricTestRunner::class)
class WifiOnlyTest {
	@Test
	fun cellularWaitsForWifiUntilTheSwitchIsOff() {
		val device = Device()
		device.tracks("a")
		device.loginOnCellular()
		assertFalse(device.has("a.mp3"))

		// A download under way stops when the network turns cellular, and its file does not land.
		val release = CountDownLatch(1)
		val served = CountDownLatch(1)
		device.server.createContext("/files/a.mp3") { ex ->
			release.await()
			ex.sendResponseHeaders(200, 0)
			ex.responseBody.use { it.write("late".toByteArray()) }
			served.countDown()
		}
		device.network(TRANSPORT_WIFI)
		device.until("the download") { Client.rotatorState == RotatorState.DOWNLOADING }
		device.network(TRANSPORT_CELLULAR)
		assertEquals(RotatorState.WAITING_TO_DOWNLOAD, Client.rotatorState)
		release.countDown()
		served.await(30, TimeUnit.SECONDS)
		Thread.sleep(1000)
		assertFalse(device.has("a.mp3"))
		device.server.removeContext("/files/a.mp3")

		// A network gone before its capabilities are read is no network.
		shadowOf(device.app.connManager).setNetworkCapabilities(device.app.connManager.activeNetwork, null)
		Client.handleConnEvent()
		assertEquals(ConnType.NONE, Client.connType)

		device.network(TRANSPORT_WIFI)
		device.until("a") { Client.rotatorState == RotatorState.WAITING_TO_UPDATE && device.has("a.mp3", "a.png") }

		device.tracks("a", "b")
		device.network(TRANSPORT_CELLULAR)
		device.logoutAndLogin()
		device.until("the wait for Wi-Fi") { Client.rotatorState == RotatorState.WAITING_TO_DOWNLOAD }
		device.tap(1)
		device.until("b") { Client.rotatorState == RotatorState.WAITING_TO_UPDATE && device.has("b.mp3", "b.png") }
	}
}

@RunWith(RobolectricTestRunner::class)
class AccessDeniedTest {
	@Test
	fun unknownTokenLogsOutAndMainOpensLogin() {
		val device = Device()
		device.loginOnCellular()
		device.restartServer()
		device.back()
		device.network(TRANSPORT_WIFI)
		device.until("login") { device.top is LoginActivity }
		assertEquals(RotatorState.LOGGED_OUT, Client.rotatorState)
	}
}

@RunWith(RobolectricTestRunner::class)
class MissingFileTest {
	@Test
	fun failedFileLeavesItsTrackNotReadyAndTheRestGoesOn() {
		val device = Device()
		device.tracks("a", "b", "c")
		File(device.catalogue, "b.png").delete()
		device.loggedIn()
		assertTrue(device.has("a.mp3", "a.png", "b.mp3", "c.mp3", "c.png"))
		assertFalse(device.has("b.png"))
		assertTrue(device.logs().any { it.startsWith("failed to download b.png") })
		device.media()
		device.click(R.id.playImageButton)
		assertEquals("Song a", device.name())
		device.click(R.id.skipImageButton)
		assertEquals("Song c", device.name())
	}
}

@RunWith(RobolectricTestRunner::class)
class BadListTest {
	@Test
	fun unreadableListIsLoggedAndRetriedLoggedIn() {
		val device = Device()
		File(device.catalogue, "tracks.json").writeText("""{"tracks":[{"id":"a"}]}""")
		device.loggedIn()
		assertTrue(device.logs().any { it.startsWith("failed to parse tracks") })
		assertTrue(Client.getStrSetting("rotator.token").isNotEmpty())
	}
}
