// Stand-in for androidx.preference (served by no registry here): thin subclasses of the framework's
// android.preference classes, with the members that Nota calls. res/xml/preferences.xml names them.
package androidx.preference

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.util.AttributeSet

open class Preference(context: Context, attrs: AttributeSet?) : android.preference.Preference(context, attrs)

open class SwitchPreferenceCompat(context: Context, attrs: AttributeSet?) : SwitchPreference(context, attrs)

abstract class PreferenceFragmentCompat : PreferenceFragment() {
	abstract fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		onCreatePreferences(savedInstanceState, null)
	}

	fun setPreferencesFromResource(preferencesResId: Int, key: String?) = addPreferencesFromResource(preferencesResId)

	@Suppress("UNCHECKED_CAST")
	@JvmName("findPreferenceCompat")
	fun <T : android.preference.Preference> findPreference(key: CharSequence): T? = super.findPreference(key) as T?
}
