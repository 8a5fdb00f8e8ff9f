package com.example.meettranslator

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.robolectric.shadows.ShadowLooper

/** Starts MainActivity as the launcher does and hands back the activity with its view model. */
fun launchApp(): Pair<ActivityScenario<MainActivity>, MainActivity> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    lateinit var activity: MainActivity
    scenario.onActivity { activity = it }
    return scenario to activity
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
