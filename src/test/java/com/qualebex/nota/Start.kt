package com.qualebex.nota

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: the app as a device starts it, against the server given by -Dserver=URL, then the
 * screen in front. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
	@Test
	fun start() {
		val device = Device()
		device.start(System.getProperty("server", "http://localhost:8080"))
		println("screens: " + device.app.activities.joinToString { it.javaClass.simpleName })
		println(device.screen())
	}
}
