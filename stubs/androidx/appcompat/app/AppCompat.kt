// Stand-in for androidx.appcompat (served by no registry here): thin subclasses of the framework's
// Activity and AlertDialog.Builder, with the members that Nota calls.
package androidx.appcompat.app

import android.app.Activity
import android.app.FragmentManager
import android.content.Context

open class AppCompatActivity : Activity() {
	val supportFragmentManager: FragmentManager get() = fragmentManager
}

class AlertDialog private constructor() {
	class Builder(context: Context) : android.app.AlertDialog.Builder(context)
}
