package com.example.meettranslator

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.shadows.ShadowLooper

/** Runs each test against the stand-in servers and closes the activities it started, so none lives on. */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: HttpServer
    private val launched = mutableListOf<ActivityScenario<*>>()

    @Before fun startServers() { server = stubs.StubServer.start() }

    @After fun closeApps() {
        launched.forEach { it.close() }
        server.stop(0)
    }

    /** Starts MainActivity on a device that has an id, as every real one does. */
    fun launchApp(): Pair<ActivityScenario<MainActivity>, MainActivity> {
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val scenario = ActivityScenario.launch(MainActivity::class.java).also { launched += it }
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        return scenario to activity
    }
}

val MainActivity.viewModel get() = ViewModelProvider(this)[TranslatorViewModel::class.java]

/** Runs the main looper until the condition holds, as work from other threads arrives there. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
