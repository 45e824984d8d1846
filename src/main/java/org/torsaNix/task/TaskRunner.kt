package org.torsaNix.task

import android.app.ProgressDialog
import android.content.Context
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
 * Runs one background task at a time: configure with setProcessor, setResultCallback and
 * addParameter (and, for a wait dialog, setContext and setWaitMessage), then call execute; every
 * setting is cleared before the result is delivered to the callback.
 */
class TaskRunner
{
    private val mainHandler = Handler(Looper.getMainLooper())
    private val app = ItfApplicationBase.getInstance()
    private var threadPriority = Thread.NORM_PRIORITY // 5
    private var processor: TaskListener? = null
    var callback: ResultCallback? = null
    private var retainOnError = false
    private var parameters = StringKeyMap<Any>()
    private var errorMessage: String? = null
    private var context: Context? = null
    private var waitMessage: String? = null
    private var cancelable = false
    private var showProgress = false
    private var waitDialog: ProgressDialog? = null

    private fun reset()
    {
        parameters = StringKeyMap()
        processor = null
        callback = null
        retainOnError = false
        errorMessage = null
        context = null
        waitMessage = null
        cancelable = false
        showProgress = false
    }

    /** Given to the running TaskListener through attach: tells it whether the user cancelled and
     * takes its progress (percent) to the wait dialog. */
    inner class ProgressTask
    {
        @Volatile
        var isCancelled = false

        fun setProgress(percent: Int) { mainHandler.post { waitDialog?.progress = percent } }
        fun updateProgress(percent: Int) { setProgress(percent) }
    }

    /** A background step: process runs on the worker thread; attach hands it the running task. */
    interface TaskListener
    {
        fun process(parameters: StringKeyMap<Any>): StringKeyMap<Any>
        fun attach(task: ProgressTask)
    }

    // Shown only when a context and a wait message were given; a cancelable dialog marks the task
    // as cancelled when the user goes back.
    private fun showWaitDialog(task: ProgressTask)
    {
        val form = context ?: return
        val message = waitMessage ?: return
        val dialog = ProgressDialog(form)
        dialog.setMessage(message)
        if (showProgress) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            dialog.max = 100
        }
        dialog.setCancelable(cancelable)
        dialog.setOnCancelListener { task.isCancelled = true }
        dialog.show()
        waitDialog = dialog
    }

    // Runs on the main thread; releases the service hold taken by ensureService before the
    // callback, so a callback that starts another task acquires it again.
    private fun complete(result: StringKeyMap<Any>?)
    {
            val service = app.taskService
            service?.release()
            waitDialog?.dismiss()
            waitDialog = null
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
            // Called even when no callback was set, so setResultCallback must happen before execute.
            // The runner is reset first, so a callback that starts the next task keeps its setup.
            val finished = callback!!
            reset()
            finished.onResult(result)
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
    fun addParam(pStrKey: String, pObjValue: Any) { addParameter(pStrKey, pObjValue) }
    fun putParam(pStrKey: String, pObjValue: Any) { addParameter(pStrKey, pObjValue) }

    /** Main interface function, force an unattended execution reporting the result. */

    fun execute()
    {
        // Ensure the background operation service is running.

        ensureService()

        // Report the error if the service could not be started.

        if (errorMessage != null)
        {
            mainHandler.post{ complete(null) }
            return
        }

        // Launch the background process with the parameters specified.

        val task = ProgressTask()
        processor!!.attach(task)
        showWaitDialog(task)
        val thread = Thread(Worker(processor!!, parameters))
        // lowerThreadPriority sets MIN_PRIORITY + 2, which is 3 against the default of 5.
        thread.setPriority(threadPriority)
        thread.start()
    }

    fun setRetainOnError(retain: Boolean) { retainOnError = retain }
    fun lowerThreadPriority() { threadPriority = Thread.MIN_PRIORITY + 2 }
    fun setResultCallback(resultCallback: ResultCallback) { callback = resultCallback }
    fun setProcessor(processor: TaskListener) { this.processor = processor }
    fun setListener(processor: TaskListener) { setProcessor(processor) }
    fun setProcess(processor: TaskListener) { setProcessor(processor) }
    fun addStep(processor: TaskListener) { setProcessor(processor) }
    fun setContext(form: Context) { context = form }
    fun setForm(form: Context) { setContext(form) }
    fun setWaitMessage(message: String) { waitMessage = message }
    fun setMessage(message: String) { setWaitMessage(message) }
    fun setCancelable(cancelable: Boolean) { this.cancelable = cancelable }
    fun setShowProgress(showProgress: Boolean) { this.showProgress = showProgress }

    /** Worker class that does the job of executing in an unattended way a background process. */

    private inner class Worker(private val pObjClientTask: TaskListener, private val pCltParameters: StringKeyMap<Any>): Runnable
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

    companion object
    {
        private var instance: TaskRunner? = null

        /** The one runner of the application, created on first use. */
        @JvmStatic
        fun getInstance(): TaskRunner
        {
            if (instance == null) instance = TaskRunner()
            return instance!!
        }

        @JvmStatic
        fun objGetInstance(): TaskRunner = getInstance()
    }
}
