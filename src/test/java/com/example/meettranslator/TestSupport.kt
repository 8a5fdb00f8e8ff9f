package com.example.meettranslator

import android.content.Context
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.shadows.ShadowLooper

/** Starts MainActivity on a device that has an id, as every real one does, and hands back the activity. */
fun launchApp(): Pair<ActivityScenario<MainActivity>, MainActivity> {
    val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
    Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    val scenario = ActivityScenario.launch(MainActivity::class.java).also { launched += it }
    lateinit var activity: MainActivity
    scenario.onActivity { activity = it }
    return scenario to activity
}

private val launched = mutableListOf<ActivityScenario<*>>()

/** Closes every activity a test started, so that none of them lives on into the next test. */
fun closeApps() {
    launched.forEach { it.close() }
    launched.clear()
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
