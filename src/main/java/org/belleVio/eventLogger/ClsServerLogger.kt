package org.belleVio.eventLogger

import android.util.Log
import app.report.Report
import app.android.AppHolder
import app.collection.StringKeyMap
import app.remote.RemoteCall
import app.report.ConnectivityCheck
import org.belleVio.ClsTaskReceptor

/**
 * Server logger used to capture and save events on the server.
 * The events are sent to a remote server; the events that cannot be sent are saved locally
 * and sent later.
 */
class ClsServerLogger
{
    private val httpDispatcher: RemoteCall

    private val pendingEvents = ArrayList<Report>()
    private var eventsPersisted: Boolean = false
    private val eventHelper = ClsEventHelperLN()

    val arrPendingEvents: ArrayList<Report>
        get() = pendingEvents

    // Get an http connection component.

    init
    {
        // Each thread holds its own logger; constructing one makes it the current thread's
        // instance, replacing any earlier one.
        ClsServerLogger.objInstance = this
        this.httpDispatcher = ClsTaskReceptor.getObjInstance().objHttpDispatcher
    }

    val blnEventsPersisted: Boolean
        get() = eventsPersisted

    companion object
    {
        // Reading objInstance on a thread that never constructed a logger throws, because get
        // returns null.
        private val instanceHolder = ThreadLocal<ClsServerLogger>()

        /** Server logger instance for the current thread. */

        var objInstance: ClsServerLogger
            get() = instanceHolder.get()!!
            set(value)
            {
                instanceHolder.set(value)
            }
    }

    /** Construction of the events section of the payload to be sent. */

    private fun buildEventPayload(): StringKeyMap<StringKeyMap<Any>>
    {
        val objPayload = StringKeyMap<StringKeyMap<Any>>()

        var i = 0
        for (objEvent in arrPendingEvents)
        {
            // Events are keyed by their position as text: "0", "1", and so on.
            objPayload.add(i.toString(), objEvent.buildParams())
            i++
        }
        return objPayload
    }

    /** Send events to the remote host. */

    private fun sendPendingEvents()
    {
        val blnPendingSavedEvents: Boolean

        // Send pending events to the remote host.

        blnPendingSavedEvents = eventHelper.blnPendingSavedEvents()
        // Nothing in memory or saved locally counts as already persisted.
        if (arrPendingEvents.size == 0 && !blnPendingSavedEvents)
        {
            eventsPersisted = true
            return
        }

        // If not connected just keep all the current events pending and use the local database.

        if (!ConnectivityCheck.blnConnectedToNet(AppHolder.getApplication())) return
        // Saved events are loaded into memory and removed from local storage here; if the send
        // then fails, persist saves them locally again with the new ones.
        if (blnPendingSavedEvents) eventHelper.localLoad(this)

        // Send function call for remote saving.

        val clEvents = buildEventPayload()
        httpDispatcher.addInput("cltEvents", clEvents)

        // Remote function execution.

        try
        {
            // Timeouts of 5000 each; any failure leaves eventsPersisted false so persist falls
            // back to local saving.
            httpDispatcher.executeWithTimeouts("save-events.php", 5000, 5000)
        }
        catch (ex: Exception)
        {
            Log.e("ITF", ex.toString())
            return
        }

        // Set operation state as success.

        arrPendingEvents.clear()
        eventsPersisted = true
    }

    /** Add event record in memory. */

    fun addEvent(pObjEvent: Report)
    {
        arrPendingEvents.add(pObjEvent)
    }

    /** Add a list of events to the queue. */

    fun addEvents(pObjEvents: ArrayList<Report>)
    {
        arrPendingEvents.addAll(pObjEvents)
    }

    /** Saves the pending events in the local storage. */

    fun localSave()
    {
        eventsPersisted = false
            eventHelper.localSave(arrPendingEvents)
            arrPendingEvents.clear()
        eventsPersisted = true
    }

    /** Sends the pending events to the remote host, saving them locally when they cannot be sent. */

    fun persist()
    {
        // Cleared first so only a successful send or an empty queue can skip the local save.
        eventsPersisted = false
            sendPendingEvents()
        if (eventsPersisted) return
        localSave()
    }
}
