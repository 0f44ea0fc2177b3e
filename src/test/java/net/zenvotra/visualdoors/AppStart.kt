package net.zenvotra.visualdoors

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this machine, not a test: Robolectric hosts ActivityMain against the door
 * controller stand-in, the permissions are granted at the prompt, and once STATUS has answered
 * the action bar's title and subtitle are printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : AppTestBase() {
    @Test
    fun start() {
        val bar = launch().supportActionBar!!
        println("Title: ${bar.title}\nSubtitle: ${bar.subtitle}")
    }
}
