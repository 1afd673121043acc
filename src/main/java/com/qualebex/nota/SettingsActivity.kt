/*
 * Hosts the preference screen and, on each resume, binds the account and wifi-only entries to
 * Client's current state. The fragment is placed in the settings container in onCreate and looked
 * up there again in onResume.
 */
package com.qualebex.nota

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

class SettingsActivity : TrackedActivity() {
	class Fragment : PreferenceFragmentCompat() {
		override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
			setPreferencesFromResource(R.xml.preferences, rootKey)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setTheme(R.style.Standard)
		setContentView(R.layout.activity_settings)
		supportFragmentManager.beginTransaction().replace(R.id.settings_layout, Fragment()).commit();
	}

	override fun onResume() {
		super.onResume()
		val fragment = supportFragmentManager.findFragmentById(R.id.settings_layout) as Fragment
		prepareUserEmail(fragment)
		prepareRotateOnWifiOnly(fragment)
	}

	private fun prepareUserEmail(fragment: Fragment) {
		// The key must match one in R.xml.preferences; a missing key throws here.
		val pref = fragment.findPreference<Preference>("user_email")!!
		if (Client.rotatorState != RotatorState.LOGGED_OUT) {
			pref.summary = Client.getStrSetting(Settings.SETTING_USER_EMAIL)
		} else {
			pref.setSummary(R.string.setting_no_user_email)
		}
		pref.setOnPreferenceClickListener {
			// When logged in, the user confirms before logging out; when logged out, the login
			// screen opens directly.
			if (Client.rotatorState != RotatorState.LOGGED_OUT) {
				val builder = AlertDialog.Builder(this).apply {
					setTitle(R.string.setting_user_email_alert_title)
					setMessage(R.string.setting_user_email_alert_message)
					setPositiveButton(android.R.string.ok) { _, _ ->
						Client.logout()
						val intent = Intent(this@SettingsActivity, LoginActivity::class.java)
						startActivity(intent)
						// Clearing loginEnabled stops MainActivity from opening a second login
						// screen when it sees LOGGED_OUT.
						MainActivity.loginEnabled = false
					}
					setNegativeButton(android.R.string.cancel) { _, _ -> }
				}
				builder.create().show()
			} else {
				val intent = Intent(this, LoginActivity::class.java)
				startActivity(intent)
			}
			// Returning true marks the click as handled.
			true
		}
	}

	private fun prepareRotateOnWifiOnly(fragment: Fragment) {
		val pref = fragment.findPreference<SwitchPreferenceCompat>("rotate_on_wifi_only")!!
		// Stored as an int: any nonzero value counts as on.
		pref.isChecked = 0 != Client.getIntSetting(Settings.SETTING_ROTATE_ON_WIFI_ONLY)
		pref.setOnPreferenceChangeListener { _, newValue ->
			Client.setIntSetting(Settings.SETTING_ROTATE_ON_WIFI_ONLY, if (newValue as Boolean) 1 else 0)
			// Returning true lets the switch keep its new state.
			true
		}
	}
}
