/*
 * Bridges a native library to Android's media player, timers, HTTP client, download manager and
 * connectivity services, all held in one singleton. Each handler that starts work takes a fresh id
 * from one shared counter, returns it at once, and later reports the outcome through the matching
 * external call...Callback with that same id. Ids live in per-kind maps (timers, data requests,
 * downloads, connection subscribers), so abort and clear calls can find the running job. Player
 * and rotator state changes, track updates and login results are forwarded to Service.instance
 * when it exists.
 */
package com.qualebex.nota

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.result.Result
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import org.json.JSONObject
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.schedule

object Client {
    /**
     * Written only through handlePlayerState, which also forwards the new state to the service.
     */
    var playerState: PlayerState = PlayerState.STOPPED
        private set
    var rotatorState: RotatorState = RotatorState.IDLE
        private set
    private var player: MediaPlayer? = null
    var track: Track? = null
        private set
    /**
     * One counter for sounds, timers, requests, downloads and subscriptions, so an id never
     * repeats across these kinds and handleAbortRequest can test the data-request map first
     * without clashing with a download.
     */
    private var nextId: Int = 0
    private var timers: HashMap<Int, Timer> = HashMap()
    /**
     * Entries are removed once their response callback has run or the request is aborted.
     */
    private var dataRequests: HashMap<Int, CancellableRequest> = HashMap()
    /** Fetch's own id of each download, by the id that handleDownloadFile returned. */
    private var downloads: HashMap<Int, Int> = HashMap()
    /**
     * Fetch.setDefaultInstanceConfiguration must run before the first access here;
     * subscribeToDownloadEvents configures it and only then touches this property.
     */
    private val fetch: Fetch by lazy { Fetch.getDefaultInstance() }

    var connType = ConnType.NONE
        private set
    /**
     * Never cancelled in the shown code, so the minute-by-minute re-check runs for the life of the
     * process.
     */
    private var connTypeTimer: TimerTask? = null
    /**
     * Copy-on-write, so handleConnEvent can iterate on the timer or network-callback thread while
     * subscriptions are added or removed elsewhere.
     */
    private var connSubs: MutableSet<Int> = CopyOnWriteArraySet()

    /**
     * The library must be loaded before any external function is called, and initialize must
     * succeed or creating this object fails with an AssertionError.
     */
    init {
        System.loadLibrary("native-lib")

        subscribeToDownloadEvents()
        subscribeToConnEvents()

        val dir = App.instance!!.filesDir
        val dbFilename = dir.absolutePath + "/data.sqlite3"
        val trackDirname = dir.absolutePath + "/tracks"
        // mkdir just returns false if the directory already exists, which is ignored.
        File(trackDirname).mkdir()

        val err = initialize(dbFilename, trackDirname)
        if (!err.ok)
            throw AssertionError("failed to initialize client: ${err}")
    }

    /**
     * Only PLAYING leads to pause; STOPPED and any other state start playback.
     */
    fun playOrPause() {
        when (playerState) {
            PlayerState.PLAYING -> pause()
            else -> play()
        }
    }

    private fun handlePlayerState(state: PlayerState) {
        playerState = state
        Service.instance?.handlePlayerState(state)
    }

    private fun handleRotatorState(state: RotatorState) {
        rotatorState = state
        Service.instance?.handleRotatorState(state)
    }

    /**
     * Details are appended only for a failed error with text, e.g. "sync failed" plus details
     * "timeout" logs "sync failed: timeout"; everything goes under the tag "Nota".
     */
    private fun handleLog(severity: Severity, msg: String, err: Error) {
        var msg = msg
        if (!err.ok && err.details.isNotEmpty()) {
            msg += ": ${err.details}"
        }

        when (severity) {
            Severity.DEBUG -> Log.d("Nota", msg)
            Severity.INFO -> Log.i("Nota", msg)
            Severity.WARNING -> Log.w("Nota", msg)
            Severity.ERROR -> Log.e("Nota", msg)
        }
    }

    /**
     * currentPosition is in milliseconds and integer division truncates, so 2500 ms reads as 2
     * seconds; with no player it is 0.
     */
    val position: Int get() {
        return (player?.currentPosition ?: 0) / 1000
    }

    /**
     * On any exception the player is released and the track cleared, so the next handlePlay is not
     * refused as busy.
     */
    private fun handlePlayerException(sound: Int, func: () -> Unit) {
        try {
            func()
        }
        catch (e: Exception) {
            track = null
            player?.release()
            player = null
            callPlayCallback(sound, Error(Error.Code.PLAYER_ERROR, e.message ?: ""))
        }
    }

    /**
     * Only one sound at a time: a second call while a player exists gets a new id whose callback
     * reports "player is busy" straight away.
     */
    private fun handlePlay(track: Track): Int {
        val sound = ++nextId

        if (player != null) {
            callPlayCallback(sound, Error(Error.Code.PLAYER_ERROR, "player is busy"))
            return sound
        }
        
        handlePlayerException(sound) {
            Client.track = track

            player = MediaPlayer()
            // prepare() below is synchronous, so playback starts once it returns without error.
            player!!.setOnPreparedListener {
                player!!.start()
                Service.instance?.updateTrack()
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener and the sound gets exactly one callback.
            player!!.setOnErrorListener { _, what, extra ->
                Client.track = null
                player?.release()
                player = null
                val message = String.format("what %d, extra %d", what, extra)
                callPlayCallback(sound, Error(Error.Code.PLAYER_ERROR, message))
                true
            }
            // Natural end of the track: the player is freed and the sound reported with OK.
            player!!.setOnCompletionListener {
                Client.track = null
                player?.release()
                player = null
                callPlayCallback(sound, Error.OK)
            }
            player!!.setDataSource(track.soundFilename)
            player!!.prepare()
        }

        return sound
    }

    private fun handlePause(sound: Int) {
        handlePlayerException(sound) {
            player?.pause()
        }
    }

    private fun handleResume(sound: Int) {
        handlePlayerException(sound) {
            player?.start()
        }
    }

    /**
     * Stopping reports nothing on success; the sound's callback fires only if one of these steps
     * throws.
     */
    private fun handleStop(sound: Int) {
        handlePlayerException(sound) {
            player?.stop()
            player?.release()
            player = null
            track = null
            Service.instance?.updateTrack()
        }
    }

    /**
     * The task fires after delay ms and then every period ms; Timer rejects a negative delay or a
     * period of 0 or less, e.g. period 0 gives a FAILED_TO_SET_TIMER callback and no map entry.
     */
    private fun handleSetTimer(delay: Long, period: Long): Int {
        val timer = ++nextId

        try {
            val timerThread = Timer()
            timerThread.schedule(delay, period) {
                callTimerCallback(timer, Error.OK)
            }
            timers[timer] = timerThread
        }
        catch (e: Exception) {
            callTimerCallback(timer, Error(Error.Code.FAILED_TO_SET_TIMER, e.message ?: ""))
        }

        return timer
    }

    /**
     * An unknown id is ignored, and so is any exception from cancel.
     */
    private fun handleClearTimer(timer: Int) {
        try {
            if (timers.containsKey(timer)) {
                val timerThread = timers[timer]!!
                timers.remove(timer)
                timerThread.cancel()
            }
        }
        catch (e: Exception) {}
    }

    /**
     * Only one of dataRequests or a synchronous failure callback happens per id; if building the
     * request throws, nothing is stored.
     */
    private fun handleQueryData(url: String, method: RequestMethod, headers: Map<String, String>, reqData: String): Int {
        val req = ++nextId

        try {
            val dataReq = when (method) {
                RequestMethod.HTTP_GET -> Fuel.get(url)
                RequestMethod.HTTP_POST -> Fuel.post(url)
            }
            dataRequests[req] = dataReq.header(headers).body(reqData).responseString { _, response, result ->
                when (result) {
                    is Result.Failure -> {
                        // Any status other than 403, including a failure with no response, maps to
                        // FAILED_TO_QUERY_DATA.
                        val code =
                            if (result.error.response.statusCode == 403)
                                Error.Code.ACCESS_DENIED
                            else
                                Error.Code.FAILED_TO_QUERY_DATA

                        var details = result.error.message ?: ""

                        // The server may describe the failure in an "error" field of a JSON body
                        try {
                            // A body that is not JSON throws here and leaves details as the
                            // library's message only; a body {"error":"bad token"} gives
                            // "<message>: bad token".
                            val obj = JSONObject(String(response.data, Charsets.UTF_8))
                            if (details.isNotEmpty())
                                details += ": "
                            details += obj["error"].toString()
                        }
                        catch (e: Exception) {}

                        val err = Error(code, details)
                        callDataCallback(req, err, "")
                        dataRequests.remove(req)
                    }
                    is Result.Success -> {
                        callDataCallback(req, Error.OK, result.get())
                        dataRequests.remove(req)
                    }
                }
            }
        }
        catch (e: Exception) {
            callDataCallback(req, Error(Error.Code.FAILED_TO_QUERY_DATA, e.message ?: ""), "")
        }

        return req
    }

    /**
     * Configuring before the listener is added is what makes the lazy fetch property pick up this
     * configuration.
     */
    private fun subscribeToDownloadEvents() {
        val context = App.instance!!

        val fetchConfiguration = FetchConfiguration.Builder(context).build()
        Fetch.setDefaultInstanceConfiguration(fetchConfiguration)

        fetch.addListener(DownloadListener())
    }

    private fun handleDownloadFile(url: String, method: RequestMethod, headers: Map<String, String>, reqData: String, filename: String): Int {
        val req = ++nextId

        // The identifier carries this client's id so download events can be mapped back to the id
        // the caller holds.
        val request = com.tonyodev.fetch2.Request(url, filename)
        request.identifier = req.toLong()
        request.headers.putAll(headers)
        downloads[req] = request.id

        fetch.enqueue(request)

        return req
    }

    /**
     * Data requests are checked first; otherwise the id must be a download, and an unknown id
     * makes the !! throw, which is caught so the call does nothing.
     */
    private fun handleAbortRequest(req: Int) {
        try {
            if (dataRequests.containsKey(req)) {
                val request = dataRequests[req]!!
                dataRequests.remove(req)
                request.cancel()
            }
            else {
                val download = downloads.remove(req)!!
                fetch.cancel(download)
                fetch.delete(download)
            }
        }
        catch (e: Exception) {}
    }

    /**
     * connType stays NONE until the first callback, broadcast or timer tick runs handleConnEvent.
     */
    private fun subscribeToConnEvents() {
        // Re-check the connection type every minute in case an event is missed
        connTypeTimer = Timer().schedule(60000L, 60000L) {
            handleConnEvent()
        }

        // From Lollipop a NetworkCallback with an empty request reports capability changes on any
        // network; older systems fall back to the connectivity broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    handleConnEvent()
                }
            }
            val request = NetworkRequest.Builder().build()
            App.instance?.connManager?.registerNetworkCallback(request, cb)
        }
        else {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    handleConnEvent()
                }
            }
            App.instance!!.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    private fun computeConnType(): ConnType {
        // From API 23, any active network other than Wi-Fi is reported as CELLULAR, and one that is
        // gone before its capabilities are read as NONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = App.instance?.connManager?.activeNetwork ?: return ConnType.NONE
            val capabilities = App.instance!!.connManager.getNetworkCapabilities(network) ?: return ConnType.NONE
            return if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                ConnType.WIFI
            else
                ConnType.CELLULAR
        }

        // Before API 23, a connected Wi-Fi network gives WIFI, any other connected type CELLULAR,
        // and no or a disconnected network NONE.
        val networkInfo = App.instance?.connManager?.activeNetworkInfo
        return if (networkInfo != null && networkInfo.isConnected)
            if (networkInfo.type == ConnectivityManager.TYPE_WIFI)
                ConnType.WIFI
            else
                ConnType.CELLULAR
        else
            ConnType.NONE
    }

    /**
     * Subscribers hear only real changes; a re-check that finds the same type notifies no one.
     */
    fun handleConnEvent() {
        val connType = computeConnType()
        if (connType != Client.connType) {
            Log.i("Nota", "connection type changed: ${connType.name}")
            Client.connType = connType
            connSubs.forEach { sub -> callConnCallback(sub, Error.OK, connType) }
        }
    }

    /**
     * Returns the cached value without re-checking the network.
     */
    private fun handleGetConnType(): Pair<ConnType, Error> {
        return Pair(connType, Error.OK)
    }

    /**
     * A new subscriber is not told the current type; it hears only the next change.
     */
    private fun handleSubToConnType(): Int {
        val sub = ++nextId
        connSubs.add(sub)
        return sub
    }

    private fun handleUnsubFromConnType(sub: Int) {
        connSubs.remove(sub)
    }

    private fun handleLogin(err: Error) {
        Service.instance?.handleLogin(err)
    }

    external fun initialize(dbFilename: String, trackDirname: String): Error
    external fun finalize()
    external fun login(name: String, password: String, newUser: Boolean)
    external fun logout()
    external fun play()
    external fun pause()
    external fun skip()
    external fun areThereReadyTracks(): Boolean
    external fun getIntSetting(name: String): Int
    external fun setIntSetting(name: String, value: Int)
    external fun getStrSetting(name: String): String
    external fun setStrSetting(name: String, value: String)

    /**
     * The call...Callback functions hand results back to the native side, keyed by the ids the
     * handlers above returned.
     */
    external fun callTimerCallback(timer: Int, err: Error)
    private external fun callConnCallback(sub: Int, err: Error, connType: ConnType)
    external fun callDataCallback(req: Int, err: Error, data: String)
    external fun callFileCallback(req: Int, err: Error)
    external fun callPlayCallback(sound: Int, err: Error)
}
