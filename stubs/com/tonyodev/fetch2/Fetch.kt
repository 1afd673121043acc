// Stand-in for com.tonyodev.fetch2 (served by no registry here), with the members that Nota calls.
// It downloads for real, over HttpURLConnection on one worker thread, and calls the listeners there
// when a file is done or failed. Ids given to cancel and delete are a download's own id, Request.id,
// which comes from its url and file; identifier is the caller's own tag.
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
	val id: Int
	val identifier: Long
}

class Request(val url: String, val file: String) : Download {
	override val id = (url + "\n" + file).hashCode()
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
	private val cancelled = ConcurrentHashMap.newKeySet<Request>()
	private val worker = Executors.newSingleThreadExecutor { Thread(it, "fetch").apply { isDaemon = true } }

	fun addListener(listener: FetchListener) = apply { listeners.add(listener) }

	fun enqueue(request: Request) = apply {
		requests[request.id] = request
		worker.execute { download(request) }
	}

	fun cancel(id: Int) = apply { requests[id]?.let { cancelled.add(it) } }

	fun delete(id: Int) = apply {
		cancel(id)
		requests.remove(id)?.let { File(it.file).delete() }
	}

	private fun download(request: Request) {
		if (cancelled.remove(request)) return
		val file = File(request.file)
		val failure = try {
			val conn = URL(request.url).openConnection() as HttpURLConnection
			request.headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
			if (conn.responseCode / 100 == 2) {
				val data = conn.inputStream.use { it.readBytes() }
				if (cancelled.remove(request)) return
				file.writeBytes(data)
				null
			}
			else Pair(Error.REQUEST_NOT_SUCCESSFUL, Exception("HTTP ${conn.responseCode}"))
		}
		catch (e: Exception) {
			Pair(Error.UNKNOWN, e)
		}
		if (cancelled.remove(request)) return
		requests.remove(request.id, request)
		if (failure == null) listeners.forEach { it.onCompleted(request) }
		else {
			file.delete()
			listeners.forEach { it.onError(request, failure.first, failure.second) }
		}
	}
}
