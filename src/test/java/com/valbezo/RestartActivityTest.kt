/*
 * Starts RestartActivity under Robolectric with a pid extra, then steps the main looper in 250 ms
 * slices while trapping exitProcess. A pid no process has should relaunch MainActivity as a
 * cleared new task after one slice, while the test's own live pid should last 40 slices and then
 * be killed.
 */
package com.valbezo

import android.content.Intent
import java.security.Permission
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class RestartActivityTest {
    private fun start(pid: Int) = Robolectric.buildActivity(
        RestartActivity::class.java, Intent().putExtra(RestartActivity.EXTRA_PID, pid)
    ).create().get()

    /** Runs the main looper for [ms]; true once exitProcess was trapped. */
    private fun exitsWithin(ms: Long): Boolean {
        // checkExit throws so exitProcess unwinds out of the looper instead of ending the JVM; the
        // empty checkPermission allows every other check, including removing this manager.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException()
            override fun checkPermission(perm: Permission) {}
        })
        return try {
            ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
            false
        } catch (e: SecurityException) {
            true
        } finally {
            System.setSecurityManager(null)
        }
    }

    @Test
    fun goneProcessRestartsAfterOneStep() {
        val activity = start(Int.MAX_VALUE)
        assertTrue(exitsWithin(250))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun liveProcessIsKilledAfter40Rechecks() {
        val pid = ProcessHandle.current().pid().toInt()
        start(pid)
        // 40 × 250 ms of rechecks must pass with no exit; the next slice kills and exits.
        assertFalse(exitsWithin(40 * 250))
        assertTrue(exitsWithin(250))
        assertTrue(ShadowProcess.wasKilled(pid))
    }
}
