package com.qualebex.nota

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.FetchListener

/**
 * Hands each finished download to native-lib under the id that handleDownloadFile returned.
 */
class DownloadListener : FetchListener {
	override fun onCompleted(download: Download) {
		Client.callFileCallback(download.identifier.toInt(), Error.OK)
	}

	override fun onError(download: Download, error: com.tonyodev.fetch2.Error, throwable: Throwable?) {
		val details = throwable?.message ?: error.name
		Client.callFileCallback(download.identifier.toInt(), Error(Error.Code.FAILED_TO_DOWNLOAD_FILE, details))
	}
}
