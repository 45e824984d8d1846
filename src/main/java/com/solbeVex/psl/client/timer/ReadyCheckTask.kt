/*
 * A timer task that, on the main thread, selects a store when none is active, or synchronizes once
 * the app reports readiness; nothing happens while synchronizing or blocked.
 */
package com.solbeVex.psl.client.timer

import android.os.Handler
import android.os.Looper
import com.solbeVex.psl.client.ClsAppPsl
import java.util.TimerTask

class ReadyCheckTask(pObjConcreteApplication: ClsAppPsl) : TimerTask() {

    private val handler = Handler(Looper.getMainLooper())
    private val clientApp: ClsAppPsl = pObjConcreteApplication
    @Synchronized
    override fun run() {
        // Posting to the main looper moves the check off the timer thread.
        handler.post { runCheck(this) }
    }

    private fun checkAppState() {
        if (clientApp.isSynchronizing) return
        if (clientApp.isBlocked) return
        if (clientApp.activeStore == null) {
            clientApp.selectStore()
        } else {
            // With a store but not ready, this run ends without synchronizing.
            if (!clientApp.isReadyToSync) return
            clientApp.synchronize()
        }

    }

    companion object {
        private fun runCheck(task: ReadyCheckTask) {
            task.checkAppState()
        }
    }
}
