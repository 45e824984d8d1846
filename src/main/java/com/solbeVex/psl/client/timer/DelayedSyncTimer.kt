/*
 * Runs a callback periodically on the main thread: start schedules a task that posts it every
 * periodMs, first after one period; stop cancels everything.
 */
package com.solbeVex.psl.client.timer

import android.os.Handler
import android.os.Looper
import app.callback.Task
import java.util.Timer
import java.util.TimerTask

class DelayedSyncTimer(pObjCallback: Task, private val periodMs: Long) {

    private val callback: Task = pObjCallback

    private var timer: Timer? = null
    private var task: CallbackTask? = null

    fun start() {
        // Further start calls are ignored until stop clears the timer, so only one schedule
        // exists.
        if (timer != null) return
        timer = Timer()
        task = CallbackTask(callback)
        timer!!.schedule(task, periodMs, periodMs)
    }

    fun stop() {
        // A cancelled Timer cannot be reused, so start builds a new one.
        timer?.cancel()
        timer = null
        task = null
    }

    private class CallbackTask(pObjCallback: Task) : TimerTask() {
        private var callback: Task = pObjCallback
        private val handler = Handler(Looper.getMainLooper())

        private fun notifyCallback() = callback.run()

        override fun run() {
            handler.post { runOnMain(this) }
        }

        companion object {
            private fun runOnMain(task: CallbackTask) {
                task.notifyCallback()
            }
        }
    }
}
