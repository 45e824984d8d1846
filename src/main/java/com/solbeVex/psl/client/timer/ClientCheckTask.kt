/*
 * A timer task that moves to the main thread and there selects a store when none is active,
 * otherwise persists the log; runs are skipped while persisting or blocked.
 */
package com.solbeVex.psl.client.timer

import android.os.Handler
import android.os.Looper
import com.solbeVex.psl.client.ClsAppPsl
import java.util.TimerTask

class ClientCheckTask(pObjConcreteApplication: ClsAppPsl) : TimerTask() {

    private val handler = Handler(Looper.getMainLooper())
    private val clientApp: ClsAppPsl = pObjConcreteApplication
    @Synchronized
    override fun run() {
        // Timer threads are not the main thread; posting to the main looper runs the check there.
        handler.post { runCheck(this) }
    }

    private fun checkAppState() {
        if (clientApp.isPersistingLog) return
        if (clientApp.isBlocked) return
        if (clientApp.activeStore == null) {
            clientApp.selectStore()
        } else {
            // Reached only with an active store.
            clientApp.persistLog()
        }
    }

    companion object {
        private fun runCheck(task: ClientCheckTask) {
            task.checkAppState()
        }
    }
}
