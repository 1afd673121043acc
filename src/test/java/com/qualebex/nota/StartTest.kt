package com.qualebex.nota

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
	@Test
	fun newUserSeesLoginOverMain() {
		val device = Device()
		device.start()
		device.idle()
		println(device.screen())
		assertEquals(LoginActivity::class.java, device.top.javaClass)
		assertEquals(RotatorState.LOGGED_OUT, Client.rotatorState)
	}
}
