package com.qualebex.nota

import android.preference.SwitchPreference
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
	@Test
	fun newUserSeesLoginOverMainWithPlayDisabled() {
		val device = Device()
		device.start()
		assertTrue(device.top is LoginActivity)
		assertEquals(RotatorState.LOGGED_OUT, Client.rotatorState)
		assertFalse(device.main.findViewById<ImageButton>(R.id.playImageButton).isEnabled)
		assertFalse(device.main.findViewById<ImageButton>(R.id.skipImageButton).isEnabled)
	}
}

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
	@Test
	fun wifiSwitchIsStoredAndUserTapOpensLogin() {
		val device = Device()
		device.start()
		device.back()
		val settings = device.settings()
		assertEquals(device.app.getString(R.string.setting_no_user_email), settings.findPreference("user_email").summary)
		device.tap(1)
		assertEquals(1, Client.getIntSetting(Settings.SETTING_ROTATE_ON_WIFI_ONLY))
		device.back()
		assertTrue((device.settings().findPreference("rotate_on_wifi_only") as SwitchPreference).isChecked)
		device.tap(0)
		assertTrue(device.top is LoginActivity)
	}
}

@RunWith(RobolectricTestRunner::class)
class ExitTest {
	@Test
	fun exitFinishesTheOpenScreens() {
		val device = Device()
		device.start()
		device.back()
		device.settings()
		val screens = device.app.activities.toList()
		device.app.exit()
		assertEquals(2, screens.size)
		assertTrue(screens.all { it.isFinishing })
	}
}
