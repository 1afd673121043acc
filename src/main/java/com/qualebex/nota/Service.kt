package com.qualebex.nota

import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Carries Client's callbacks, which arrive on any thread, to the open screens on the main thread.
 */
class Service : android.app.Service() {
	companion object {
		/**
		 * Null until onCreate runs and again after onDestroy.
		 */
		var instance: Service? = null
			private set
	}
	private val handler by lazy { Handler(Looper.getMainLooper()) }

	override fun onCreate() {
		super.onCreate()
		instance = this
	}

	override fun onDestroy() {
		instance = null
		super.onDestroy()
	}

	override fun onBind(intent: Intent?): IBinder? = null

	fun handlePlayerState(state: PlayerState) {
		handler.post { App.instance?.mainActivity?.handlePlayerState(state) }
	}

	fun handleRotatorState(state: RotatorState) {
		handler.post { App.instance?.mainActivity?.handleRotatorState(state) }
	}

	fun updateTrack() {
		handler.post { App.instance?.mainActivity?.updateTrack() }
	}

	fun handleLogin(err: Error) {
		handler.post { App.instance?.loginActivity?.handleLogin(err) }
	}
}
