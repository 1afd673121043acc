/*
 * Application that stores itself in a static instance on creation and listens to the lifecycle of
 * every activity in the process. When any activity resumes, it starts Service if Service.instance
 * is null. It lazily keeps the connectivity, notification and telephony managers, and exit()
 * finishes every activity held in the stack.
 */
package com.qualebex.nota

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.telephony.TelephonyManager
import java.util.Stack

class App : Application(), Application.ActivityLifecycleCallbacks {
	companion object {
		/**
		 * Stays null until onCreate runs, and only this class can set it.
		 */
		var instance: App? = null
			private set
	}
	var loginActivity: LoginActivity? = null
	var mainActivity: MainActivity? = null
	val activities = Stack<Activity>()

	/**
	 * Each manager is looked up on first access and then reused.
	 */
	val connManager by lazy { getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
	val notifyManager by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
	val phoneManager by lazy { getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }

	override fun onCreate() {
		super.onCreate()
		instance = this
		registerActivityLifecycleCallbacks(this)
	}
	fun exit() {
		activities.forEach { it.finish() }
	}
	/**
	 * Runs on every resume, and the null check stops a start while Service.instance is set. Any
	 * exception thrown by startService is swallowed.
	 */
	override fun onActivityResumed(activity: Activity?) {
		try {
			if (Service.instance == null)
				startService(Intent(this, Service::class.java))
		}
		catch (e: Exception) {
		}
	}
	override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {}
	override fun onActivityDestroyed(activity: Activity?) {}
	override fun onActivityPaused(activity: Activity?) {}
	override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}
	override fun onActivityStarted(activity: Activity?) {}
	override fun onActivityStopped(activity: Activity?) {}
}
