// Stand-in for com.tonyodev.fetch2 (served by no registry here), with the members that Nota calls.
// It downloads for real, over HttpURLConnection on one worker thread, and calls the listeners there
// when a file is done or failed. Ids given to cancel and delete are request identifiers.
package com.tonyodev.fetch2

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

enum class Error { REQUEST_NOT_SUCCESSFUL, UNKNOWN }

interface Download {
	val identifier: Long
}

class Request(val url: String, val file: String) : Download {
	override var identifier = 0L
	val headers = HashMap<String, String>()
}

interface FetchListener {
	fun onCompleted(download: Download)
	fun onError(download: Download, error: Error, throwable: Throwable?)
}

class FetchConfiguration private constructor() {
	class Builder(context: Context) {
		fun build() = FetchConfiguration()
	}
}

class Fetch private constructor() {
	companion object {
		private val instance by lazy { Fetch() }

		fun setDefaultInstanceConfiguration(fetchConfiguration: FetchConfiguration) {}

		fun getDefaultInstance() = instance
	}

	private val listeners = CopyOnWriteArrayList<FetchListener>()
	private val requests = ConcurrentHashMap<Int, Request>()
	private val cancelled = ConcurrentHashMap.newKeySet<Int>()
	private val worker = Executors.newSingleThreadExecutor { Thread(it, "fetch").apply { isDaemon = true } }

	fun addListener(listener: FetchListener) = apply { listeners.add(listener) }

	fun enqueue(request: Request) = apply {
		val id = request.identifier.toInt()
		requests[id] = request
		worker.execute { download(id, request) }
	}

	fun cancel(id: Int) = apply { cancelled.add(id) }

	fun delete(id: Int) = apply {
		cancel(id)
		requests.remove(id)?.let { File(it.file).delete() }
	}

	private fun download(id: Int, request: Request) {
		if (id in cancelled) return
		val file = File(request.file)
		val failure = try {
			val conn = URL(request.url).openConnection() as HttpURLConnection
			request.headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
			if (conn.responseCode / 100 == 2) {
				conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
				null
			}
			else Pair(Error.REQUEST_NOT_SUCCESSFUL, Exception("HTTP ${conn.responseCode}"))
		}
		catch (e: Exception) {
			Pair(Error.UNKNOWN, e)
		}
		if (id in cancelled) return
		requests.remove(id)
		if (failure == null) listeners.forEach { it.onCompleted(request) }
		else {
			file.delete()
			listeners.forEach { it.onError(request, failure.first, failure.second) }
		}
	}
}
