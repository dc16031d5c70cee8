/*
 * Each check is posted to the main looper with a 250 ms delay and, while the old process's /proc
 * entry still exists, posts the next check with one try fewer. When polling stops, MainActivity is
 * launched and this process exits.
 */
package com.valbezo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlin.system.exitProcess

/**
 * Lightweight helper activity used to restart the app.
 *
 * It waits for the old process (passed as [EXTRA_PID]) to actually exit, killing it
 * once the retries run out, then starts [MainActivity] in a fresh task with
 * FLAG_ACTIVITY_NEW_TASK + FLAG_ACTIVITY_CLEAR_TASK.
 * It also exits its own process so no old native state survives.
 */
class RestartActivity : Activity() {
    companion object {
        const val EXTRA_PID = "pid"
        private const val STEP_MS = 250L
        /**
         * The first check plus 40 rechecks at 250 ms each wait about ten seconds before the kill.
         */
        private const val MAX_TRIES = 40
    }

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives 0, which skips polling, so the restart runs after one delay.
        val pid = intent.getIntExtra(EXTRA_PID, 0)
        waitFor(pid, MAX_TRIES)
    }

    private fun waitFor(pid: Int, tries: Int) {
        handler.postDelayed({
            if (pid > 0 && File("/proc/$pid").exists() && tries > 0) {
                waitFor(pid, tries - 1)
            } else {
                // Tries reach zero only after all 40 rechecks found the entry present, so an old
                // process that exited earlier is never killed.
                if (pid > 0 && tries == 0) {
                    android.os.Process.killProcess(pid)
                }
                // Start MainActivity in a new, cleared task.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                )
                finish()
                exitProcess(0)
            }
        }, STEP_MS)
    }
}
