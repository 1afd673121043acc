package com.qualebex.nota

import android.app.Activity
import android.app.AlertDialog
import android.net.NetworkCapabilities
import android.os.Looper
import android.preference.PreferenceFragment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import server.Server
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.time.Duration

/**
 * Plays the device for the tests and the start example: it starts the app as its manifest does,
 * creates the Service that the app starts, reports the network, opens and closes the screens that
 * the app asks for, and runs the server stand-in on a free local port with a catalogue of its own.
 */
class Device {
	val app = RuntimeEnvironment.getApplication() as App
	val catalogue: File = Files.createTempDirectory("catalogue").toFile()
	var server: HttpServer = Server.start(0, catalogue.toPath())
	private val screens = ArrayList<ActivityController<out Activity>>()
	val top: Activity get() = screens.last().get()
	val main get() = screens.first().get() as MainActivity

	init {
		tracks()
	}

	fun start(url: String = "http://localhost:${server.address.port}") {
		screens.add(Robolectric.buildActivity(MainActivity::class.java).setup())
		Robolectric.buildService(Service::class.java, shadowOf(app).nextStartedService).create()
		Client.setStrSetting("rotator.server_url", url)
		network(NetworkCapabilities.TRANSPORT_WIFI)
		idle()
	}

	/** The server's list: a track per id, with its sound and art files. */
	fun tracks(vararg ids: String) {
		File(catalogue, "tracks.json").writeText(ids.joinToString(",", "{\"tracks\":[", "]}") {
			File(catalogue, "$it.mp3").writeText("sound $it")
			File(catalogue, "$it.png").writeText("art $it")
			"""{"id":"$it","name":"Song $it","artist":"Artist $it","duration":3,"sound":"$it.mp3","art":"$it.png"}"""
		})
	}

	/** The server again on its port, knowing no user or token. */
	fun restartServer() {
		val port = server.address.port
		server.stop(0)
		server = Server.start(port, catalogue.toPath())
	}

	/** A user that the server knows, made as the register screen does. */
	fun registerUser(email: String, password: String) {
		val conn = URL("http://localhost:${server.address.port}/register").openConnection() as HttpURLConnection
		conn.doOutput = true
		conn.outputStream.use { it.write("""{"email":"$email","password":"$password"}""".toByteArray()) }
		check(conn.responseCode == 200)
	}

	/** Logs in on the login screen in front and waits until it closes. */
	fun login(email: String, password: String) {
		type(R.id.emailEditText, email)
		type(R.id.passwordEditText, password)
		click(R.id.submitButton)
		until("login") { top !is LoginActivity }
	}

	/** Logged in with the server's tracks downloaded, the rotator waiting for its next update. */
	fun loggedIn() {
		registerUser("ann@example.com", "secret")
		start()
		login("ann@example.com", "secret")
		until("the rotation") { Client.rotatorState == RotatorState.WAITING_TO_UPDATE }
	}

	val tracksDir get() = File(app.filesDir, "tracks")

	/** The player knows each downloaded sound file as three seconds long, but the bad one. */
	fun media(bad: String = "") = ShadowMediaPlayer.setMediaInfoProvider { source ->
		val file = tracksDir.listFiles()!!.firstOrNull { DataSource.toDataSource(it.path) == source }
		if (file == null || file.name == bad) null else MediaInfo(3000, 0)
	}

	fun clock(seconds: Long) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
		idle()
	}

	fun logs() = ShadowLog.getLogsForTag("Nota").map { it.msg }

	fun name() = main.findViewById<TextView>(R.id.nameTextView).text.toString()

	/** The settings screen's preferences, opened from the main screen if need be. */
	fun settings(): PreferenceFragment {
		if (top is MainActivity) click(R.id.settingsButton)
		return top.fragmentManager.findFragmentById(R.id.settings_layout) as PreferenceFragment
	}

	/** Taps the n-th preference of the settings screen. */
	fun tap(n: Int) {
		settings().preferenceScreen.onItemClick(null, null, n, 0)
		idle()
	}

	/** Logs out from the settings screen: taps the email and answers OK. */
	fun logout() {
		tap(0)
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
		idle()
	}

	fun back() {
		top.onBackPressed()
		idle()
	}

	fun network(transport: Int) {
		val manager = app.connManager
		val network = manager.activeNetwork!!
		val caps = ShadowNetworkCapabilities.newInstance()
		shadowOf(caps).addTransportType(transport)
		shadowOf(manager).setNetworkCapabilities(network, caps)
		shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
	}

	/**
	 * Runs what is posted to the main thread, opens the screens that were started over the one in
	 * front, and closes the finished ones.
	 */
	fun idle() {
		while (true) {
			shadowOf(Looper.getMainLooper()).idle()
			val intent = shadowOf(app).nextStartedActivity
			if (intent != null) {
				screens.last().pause()
				@Suppress("UNCHECKED_CAST")
				val cls = Class.forName(intent.component!!.className) as Class<Activity>
				screens.add(Robolectric.buildActivity(cls, intent).setup())
			}
			else if (top.isFinishing) {
				screens.removeAt(screens.size - 1).pause().stop().destroy()
				screens.last().resume()
			}
			else return
		}
	}

	/** Idles until the condition holds, for what other threads do; fails after thirty seconds. */
	fun until(what: String, condition: () -> Boolean) {
		val end = System.currentTimeMillis() + 30000
		while (true) {
			idle()
			if (condition()) return idle()
			check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
			Thread.sleep(20)
		}
	}

	fun <T : View> view(id: Int): T = top.findViewById(id)

	fun click(id: Int) {
		view<View>(id).performClick()
		idle()
	}

	fun type(id: Int, text: String) = view<EditText>(id).setText(text)

	/** The screen in front, a line a visible view that shows text. */
	fun screen(): String {
		val lines = StringBuilder(top.javaClass.simpleName)
		fun walk(v: View) {
			if (v.visibility != View.VISIBLE) return
			if (v is TextView) lines.append("\n  ${v.javaClass.simpleName}: ${v.text.ifEmpty { v.hint ?: "" }}")
			if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
		}
		walk(top.window.decorView)
		return lines.toString()
	}
}
