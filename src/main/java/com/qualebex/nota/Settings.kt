/*
 * Keys under which Client stores the user email and wifi-only setting.
 */
package com.qualebex.nota

object Settings {
	const val SETTING_USER_EMAIL = "rotator.user_email"
	const val SETTING_ROTATE_ON_WIFI_ONLY = "rotator.rotate_on_wifi_only"
}
