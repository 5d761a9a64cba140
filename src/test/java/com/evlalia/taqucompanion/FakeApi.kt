package com.evlalia.taqucompanion

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: a local fake of the app's server. Each test answers the "METHOD /path" pairs it
 * needs; every request is recorded, and any other path gets 404.
 */
class FakeApi : Dispatcher() {
    val server = MockWebServer()
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val seen = CopyOnWriteArrayList<RecordedRequest>()

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun on(method: String, path: String, code: Int = 200, body: (RecordedRequest) -> String) {
        routes["$method $path"] = { MockResponse().setResponseCode(code).setBody(body(it)) }
    }

    /** Serves [data] (an image) at GET [path], its headers held back for [delayMs]. */
    fun bytes(path: String, data: ByteArray, delayMs: Long = 0) {
        routes["GET $path"] = { MockResponse().setBody(Buffer().write(data)).setHeadersDelay(delayMs, TimeUnit.MILLISECONDS) }
    }

    fun json(method: String, path: String, body: String, code: Int = 200) = on(method, path, code) { body }

    override fun dispatch(request: RecordedRequest): MockResponse {
        seen += request
        val route = routes["${request.method} ${request.requestUrl!!.encodedPath}"]
        return route?.invoke(request) ?: MockResponse().setResponseCode(404).setBody("""{"message":"no route"}""")
    }

    /** Starts the server and points the app at it; [loggedIn] stores a token that is still valid. */
    fun start(loggedIn: Boolean = true): FakeApi {
        crashes.clear()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        server.dispatcher = this
        server.start()
        App.prefs.serverUrl = url
        if (loggedIn) {
            App.prefs.token = "tok"
            App.prefs.tokenExpireAt = System.currentTimeMillis() + 3_600_000
        }
        return this
    }

    fun requests(method: String, path: String) =
        seen.filter { it.method == method && it.requestUrl!!.encodedPath == path }

    fun last(method: String, path: String): RecordedRequest = requests(method, path).last()
}

/** What escaped onto the main thread, as from a coroutine there; in the app each one is a crash. */
private val crashes = CopyOnWriteArrayList<Throwable>()

/**
 * Runs the main looper (advancing its clock) until [cond] holds; the app's requests run on IO threads.
 * A crash on the main thread meanwhile is thrown here.
 */
fun waitUntil(timeoutMs: Long = 8000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        crashes.firstOrNull()?.let { crashes.clear(); throw it }
        if (cond()) return
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(10)
    }
}

/** The first view under this one that is a TextView showing exactly [t]. */
fun View.byText(t: String): View? = when {
    this is TextView && text.toString() == t -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).byText(t) }
    else -> null
}
