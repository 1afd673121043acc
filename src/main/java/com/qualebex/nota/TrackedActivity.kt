/*
 * Each activity is pushed onto App's activities list when created and removed from it when
 * destroyed.
 */
package com.qualebex.nota

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

open class TrackedActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		App.instance?.activities?.push(this)
	}

	override fun onDestroy() {
		super.onDestroy()
		App.instance?.activities?.remove(this)
	}
}
