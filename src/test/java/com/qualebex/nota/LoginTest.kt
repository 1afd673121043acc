package com.qualebex.nota

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private fun Device.error() = view<TextView>(R.id.errorTextView).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

private fun Device.marked(id: Int) = shadowOf(view<View>(id).background).createdFromResId == R.drawable.ic_login_edit_error_shape

@RunWith(RobolectricTestRunner::class)
class LoginSuccessTest {
	@Test
	fun loginShowsProgressIgnoresBackAndClosesWithTheEmailInSettings() {
		val device = Device()
		device.registerUser("ann@example.com", "secret")
		device.start()
		device.type(R.id.emailEditText, "ann@example.com")
		device.type(R.id.passwordEditText, "secret")
		val login = device.top
		val button = device.view<Button>(R.id.submitButton)
		button.performClick()
		login.onBackPressed()
		assertFalse(login.isFinishing)
		device.until("login closes on a progress frame") { device.top is MainActivity && button.text.toString() in listOf("●○○", "○●○", "○○●") }
		val frame = button.text
		Thread.sleep(700)
		device.idle()
		assertEquals("the closed screen's animation stops", frame, button.text)
		assertEquals("ann@example.com", device.settings().findPreference("user_email").summary)
	}
}

@RunWith(RobolectricTestRunner::class)
class WrongPasswordTest {
	@Test
	fun wrongPasswordShowsItsMessageAndEnablesTheForm() {
		val device = Device()
		device.registerUser("ann@example.com", "secret")
		device.start()
		device.type(R.id.emailEditText, "ann@example.com")
		device.type(R.id.passwordEditText, "wrong")
		device.click(R.id.submitButton)
		device.until("the error") { device.error().isNotEmpty() }
		assertEquals(device.app.getString(R.string.login_wrong_email_or_password), device.error())
		assertTrue(device.view<View>(R.id.emailEditText).isEnabled && device.view<View>(R.id.passwordEditText).isEnabled)
		assertTrue(device.view<Button>(R.id.submitButton).isEnabled)
		assertEquals(device.app.getString(R.string.login_login_button), device.view<Button>(R.id.submitButton).text)
	}
}

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
	@Test
	fun registerClosesBothScreensThenTheSameEmailIsAlreadyRegistered() {
		val device = Device()
		device.start()
		device.click(R.id.registerTextView)
		assertEquals(View.VISIBLE, device.view<View>(R.id.password2EditText).visibility)
		device.type(R.id.emailEditText, "bob@example.com")
		device.type(R.id.passwordEditText, "one")
		device.type(R.id.password2EditText, "two")
		device.click(R.id.submitButton)
		assertEquals(device.app.getString(R.string.login_passwords_do_not_match), device.error())
		assertTrue(device.marked(R.id.passwordEditText) && device.marked(R.id.password2EditText))
		device.type(R.id.password2EditText, "one")
		device.click(R.id.submitButton)
		device.until("both screens close") { device.top is MainActivity }

		device.logout()
		device.click(R.id.registerTextView)
		device.type(R.id.emailEditText, "bob@example.com")
		device.type(R.id.passwordEditText, "one")
		device.type(R.id.password2EditText, "one")
		device.click(R.id.submitButton)
		device.until("the error") { device.error().isNotEmpty() }
		assertEquals(device.app.getString(R.string.login_already_registered), device.error())
	}
}

@RunWith(RobolectricTestRunner::class)
class LocalCheckTest {
	@Test
	fun malformedEmailIsMarkedAndNothingIsSent() {
		val device = Device()
		device.start()
		device.type(R.id.emailEditText, "ann.example.com")
		device.type(R.id.passwordEditText, "secret")
		device.click(R.id.submitButton)
		assertEquals(device.app.getString(R.string.login_bad_email), device.error())
		assertTrue(device.marked(R.id.emailEditText))
		assertEquals(RotatorState.LOGGED_OUT, Client.rotatorState)
	}
}

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
	@Test
	fun logoutFromSettingsDropsTheTokenAndOpensLoginOnce() {
		val device = Device()
		device.registerUser("ann@example.com", "secret")
		device.start()
		device.login("ann@example.com", "secret")
		device.logout()
		assertEquals(RotatorState.LOGGED_OUT, Client.rotatorState)
		assertEquals("", Client.getStrSetting("rotator.token"))
		assertTrue(device.top is LoginActivity)
		device.back()
		device.back()
		assertTrue(device.top is MainActivity)
	}
}
