package org.torsaNix.task

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.collection.StringKeyMap
import app.error.ErrorReporter
import app.holder.Holder
import app.core.i18n.Translator
import org.torsaNix.ClsAsyncTaskService
import org.torsaNix.ItfApplicationBase

/**
 * Runs one background task at a time: configure with setProcessor, setCallback and addParameter,
 * then call execute; every setting is cleared after the result is delivered.
 */
class TaskRunner
{
    private val mainHandler = Handler(Looper.getMainLooper())
    private val app = ItfApplicationBase.getInstance()
    private var threadPriority = Thread.NORM_PRIORITY // 5
    private var processor: Processor? = null
    private var callback: ResultCallback? = null
    private var retainOnError = false
    private var parameters = StringKeyMap<Any>()
    private var errorMessage: String? = null

    private fun reset()
    {
        parameters = StringKeyMap()
        processor = null
        callback = null
        retainOnError = false
        errorMessage = null
    }

    // Runs on the main thread; releases the service hold taken by ensureService before the
    // callback, so a callback that starts another task acquires it again.
    private fun complete(result: StringKeyMap<Any>?)
    {
            val service = app.taskService!!
            service.release()
            if (errorMessage != null) {
                Log.e(TaskRunner::class.java.name, Translator.translate("Error found executing a background process"))
                Log.e(TaskRunner::class.java.name, errorMessage!!)
                // Without retainOnError the callback is skipped entirely on failure; with it the
                // callback still receives the result, which is null when processing threw.
                if (!retainOnError) {
                    reset()
                    return
                }
            }
            // Called even when no callback was set, so setCallback must happen before execute.
            callback!!.onResult(result)
            reset()
    }

    /** Create the service that gives priority to the application while it is running a background task. */

    private fun ensureService()
    {
        // An already running service only needs another hold; it is released once per completed
        // task.
        if (app.taskService != null)
        {
            app.taskService!!.acquire()
            return
        }

        // The service needs an active form to be started.

        val activity = app.getCurrentActivity()
        // Without an activity the service cannot be started, so the failure is recorded in
        // errorMessage for execute to report.
        if (activity == null)
        {
            errorMessage = "There is no active form to create the foreground service."
            return
        }

        // Start the background operation service.

        val intent = Intent(activity, ClsAsyncTaskService::class.java)
        intent.setAction("START")
        activity.startService(intent)
    }

    fun addParameter(pStrKey: String, pObjValue: Any) { parameters.add(pStrKey, pObjValue) }

    /** Main interface function, force an unattended execution reporting the result. */

    fun execute()
    {
        // Ensure the background operation service is running.

        ensureService()

        // Report the error if the service could not be started.

        if (errorMessage != null) mainHandler.post{ complete(null) }

        // Launch the background process with the parameters specified.

        val thread = Thread(Worker(processor!!, parameters))
        // lowerThreadPriority sets MIN_PRIORITY + 2, which is 3 against the default of 5.
        thread.setPriority(threadPriority)
        thread.start()
    }

    fun setRetainOnError(retain: Boolean) { retainOnError = retain }
    fun lowerThreadPriority() { threadPriority = Thread.MIN_PRIORITY + 2 }
    fun setCallback(resultCallback: ResultCallback) { callback = resultCallback }
    fun setProcessor(processor: Processor) { this.processor = processor }

    /** Worker class that does the job of executing in an unattended way a background process. */

    private inner class Worker(private val pObjClientTask: Processor, private val pCltParameters: StringKeyMap<Any>): Runnable
    {
        // Any exception is turned into errorMessage instead of escaping the thread, so complete
        // always runs and the service hold is always released.
        override fun run() {
            var result: StringKeyMap<Any>? = null
            try {
                result = pObjClientTask.process(pCltParameters)
            } catch (e: Exception) {
                val holder = Holder<Throwable>()

                errorMessage = "Unexpected error executing an async client task."
                errorMessage += "\n"
                errorMessage += "\nSystem error: $e"
                errorMessage += "\n"
                errorMessage += "\nTarget Causality Chain:"
                errorMessage += "\n" + ErrorReporter.describeCauses(e, holder)
                errorMessage += "\n"
                errorMessage += "\nTarget Exception Trace:"
                errorMessage += "\n" + ErrorReporter.stackTraceString(holder.value)
                errorMessage += "\n"
                errorMessage += "\nParameters:"
                errorMessage += "\n$pCltParameters"
            }
            // Posting moves delivery and reset back to the main thread, so the callback never runs
            // on the worker thread.
            mainHandler.post { complete(result) }
        }
    }
}
