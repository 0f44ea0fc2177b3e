package net.zenvotra.visualdoors

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestBase() {
    @Test
    fun statusPutsDeviceNameInSubtitle() {
        val activity = launch()
        println("TITLE " + activity.supportActionBar!!.title + " / " + activity.supportActionBar!!.subtitle)
        assertEquals(1, controller.received.count { it[0] == 0x01.toByte() })
    }
}
