package org.torsaNix.background

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.report.StackTraces
import app.collection.StringKeyMap
import app.error.ErrorReporter
import web.form.PageContext
import web.form.ParamReader
import app.holder.Holder
import org.torsaNix.ClsAsyncTaskService
import org.torsaNix.forms.BaseFormActivity
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class AsyncDispatcher
/**
 * @param cache If true, the business logic dispatcher object will be cached.
 * Any following calls will reuse this cached object.
 *
 *
 * WARNING: only use this parameter true if your implementation of the dispatcher is thread
 * safe (re-usable, concurrent versions can run in parallel without interference).
 * @param mainDispatcher the main application dispatcher from which the inputs will be taken.
 */
(cache: Boolean, private val mainDispatcher: BusinessLogicDispatcher) : BusinessLogicDispatcher(BusinessLogicDispatcher.DispatchType.INHERITANCE, cache) {

    private var threadPriority = Thread.NORM_PRIORITY
    private val mainHandler: Handler

    init {
        mainHandler = Handler(Looper.getMainLooper())

        // this dispatcher should never show a wait indicator
        showWaitDelayed = false
        showWait = false
    }

    // this dispatch method involves a context form
    fun dispatch(className: String, methodName: String, message: String, contextForm: BaseFormActivity? = null) {
        // clones the inputs from the main dispatcher
        inputs = mainDispatcher.inputs.clone() as StringKeyMap<Any>
        execute(className, methodName, contextForm, message)
    }

    fun setMinPriority() {
        threadPriority = Thread.MIN_PRIORITY
    }

    // Reuses a running task service by acquiring it; otherwise a foreground service is started
    // from the current activity, which fails the call when no activity is shown.
    private fun startForegroundService(className: String, methodName: String) {
        val taskService = appContext.taskService
        if (taskService != null) {
            taskService.acquire()
        } else {
            // get the current activity
            val activity = appContext.currentActivity
            if (activity == null) {
                errorMessage = "There is no active form to create the foreground service."
                errorMessage += "\nClass name: $className"
                errorMessage += "\nMethod name: $methodName"
                Log.w("ITF", errorMessage)
                failed = true

                return
            }

            // start the foreground service
            val taskIntent = Intent(activity, ClsAsyncTaskService::class.java)
            taskIntent.action = "START"
            activity.startService(taskIntent)
        }
    }

    // Sets failed or faulted instead of throwing, and the result is always delivered through
    // handleResult.
    override fun startTask(className: String, methodName: String, inputDTO: ParamReader) {
        try {
            startForegroundService(className, methodName)
        } catch (ex: IllegalStateException) {
            var errorMessage = "Attempt to execute a background service when the application is not in the foreground."
            errorMessage += "\nClass: $className"
            errorMessage += "\nMethod: $methodName"
            errorMessage += "\n\nStack trace:\n" + StackTraces.currentStackTrace()
            appContext.reportTrappedErrorDetail("Attempt to execute a background service when the application is not in the foreground.", errorMessage)

            // notify the end with the error
            faulted = true
            if (cleanupOnFinish) {
                notifyCallback()
            }
            return
        }

        // if something failed while starting the service notify the error
        if (failed) {
            handleResult(null)
            return
        }

        // Keep alive is set before the thread starts so the app stays alive for the whole
        // background call.
        appContext.setKeepAlive(true)

        // start the call
        val execTask = ExecuteTask()
        execTask.className = className
        execTask.methodName = methodName
        execTask.inputData = inputDTO

        val bgThread = Thread(execTask)
        // setMinPriority must be called before dispatch to take effect, because the priority is
        // read when the thread is created.
        bgThread.priority = threadPriority
        bgThread.start()
    }

    // runs this task without UI blocking
    private inner class ExecuteTask : Runnable {

        lateinit var className: String
        lateinit var methodName: String
        lateinit var inputData: ParamReader

        // execute the method in background
        override fun run() {
            // prepares the method parameters
            val paramTypes = arrayOf<Class<*>>(String::class.java, String::class.java, ParamReader::class.java)
            val params = arrayOfNulls<Any>(3)

            // gets the dispatcher object
            var classObject: Class<*>? = null
            var objDispatcher: Any? = null

            // if a cached object is available...
            val cachedDispatcher = dispatcher
            if (cacheDispatcher && cachedDispatcher != null) {
                classObject = dispatcherClass
                objDispatcher = cachedDispatcher
            }
            if (objDispatcher == null) {
                try {
                    // loads the business logic tier
                    classObject = Class.forName(businessClassName, true, classLoader)
                    // A new instance is created on every call unless caching is enabled.
                    objDispatcher = classObject.newInstance()
                } catch (ex: Exception) {
                    val holder = Holder<Throwable>()
                    errorMessage = "Unexpected error trying to instance the business logic dispatcher class."
                    errorMessage += "\nClass name: $businessClassName"
                    errorMessage += "\n"
                    errorMessage += "\nError trace:"
                    errorMessage += "\n" + ErrorReporter.describeCauses(ex, holder)
                    errorMessage += "\n"
                    errorMessage += "\nStack Trace:"
                    errorMessage += "\n" + ErrorReporter.stackTraceString(holder.value)
                    failed = true

                    // finish touches the UI and the task service, so every exit path posts it to
                    // the main thread instead of calling it here.
                    mainHandler.post { finish(null) }
                    return
                }

                // cache the object if necessary
                if (cacheDispatcher) {
                    dispatcherClass = classObject
                    dispatcher = objDispatcher
                }
            }

            // gets the method to execute
            val methodObject: Method
            try {
                // The business class must expose a public objExecute(String, String, ParamReader)
                // that returns a PageContext.
                methodObject = classObject!!.getMethod("objExecute", *paramTypes)
            } catch (ex: Exception) {
                errorMessage = "Unexpected error finding the input method for the business logic tier."
                errorMessage += "\nClass name: $businessClassName"
                errorMessage += "\nMethod to execute: objExecute"
                errorMessage += "\n"
                errorMessage += "\nSystem error:"
                errorMessage += "\n$ex"
                errorMessage += "\n"
                errorMessage += "\nStack Trace:"
                errorMessage += "\n" + ErrorReporter.stackTraceString(ex)
                failed = true

                mainHandler.post { finish(null) }
                return
            }

            // executes the method
            params[0] = prefix + className
            params[1] = methodName
            params[2] = inputData
            val outputData: PageContext

            try {
                outputData = methodObject.invoke(objDispatcher, *params) as PageContext
            } catch (ex: InvocationTargetException) {
                errorMessage = "Error found while executing the input method for the business logic tier."
                errorMessage += "\nClass name: ${params[0]}"
                errorMessage += "\nMethod name: $methodName"
                errorMessage += "\nSystem message: $ex"
                errorMessage += "\n"
                errorMessage += "\nTarget Exception:"
                errorMessage += "\n" + ex.targetException
                errorMessage += "\n"
                errorMessage += "\nTarget Exception Trace:"
                errorMessage += "\n" + ErrorReporter.stackTraceString(ex.targetException)
                failed = true

                mainHandler.post { finish(null) }
                return
            } catch (ex: Exception) {
                errorMessage = "Unexpected error trying to execute the input method for the business logic tier."
                errorMessage += "\nClass name: $businessClassName"
                errorMessage += "\nMethod name: objExecute"
                errorMessage += "\n"
                errorMessage += "\nSystem error:"
                errorMessage += "\n$ex"
                errorMessage += "\n"
                errorMessage += "\nStack Trace:"
                errorMessage += "\n" + ErrorReporter.stackTraceString(ex)
                failed = true

                mainHandler.post { finish(null) }
                return
            }

            // checks for errors
            if (outputData.hasEncoding()) {
                errorMessage = outputData.encoding
                failed = true
            }

            // disposes this object, if necessary
            if (!cacheDispatcher) {
                dispose()
            }

            // sends the results to the UI thread
            mainHandler.post { finish(outputData) }
        }

        /**
         * Releases the service before handling the result, pairing with acquire on reuse, and runs
         * only on the main thread.
         */
        private fun finish(outputData: PageContext?) {
            // release the foreground service
            val service = appContext.taskService
            if (service != null) {
                service.release()
            }

            // send the results to the UI
            handleResult(outputData)
        }
    }
}
