/*
 * Copies event reports into the local tables EVENTS, EVENT_VALUES and EVENT_METRICS and reads them
 * back. localSave builds three insert statements, then writes each report's header row followed by
 * its value and metric rows. localLoad walks every EVENTS row, rebuilds a Report with its child
 * rows, hands it to the server logger, and then empties all three tables. lastEventId is shared
 * state: saveEvent and readEvent set it, and the child save and load methods that run right after
 * them read it to link child rows to their header.
 */
package org.belleVio.eventLogger

import app.report.Report
import app.collection.StringKeyMap
import app.report.resources.RestitutionManager
import org.belleVio.ClsTaskReceptor
import org.belleVio.database.ClsDatabase
import org.belleVio.database.ClsUpdateMaker
import org.belleVio.database.preparedStatement.IntPreparedStatement
import org.belleVio.database.recordset.IntRecordset

/**
 * Helper to preserve events between runs of the server.
 *
 *
 * The helper saves event information in the tables EVENTS, EVENT_VALUES and EVENT_METRICS.
 */
class ClsEventHelperLN
{
    private val database: ClsDatabase

    // Insert statements for local saving of events.

    private lateinit var mObjSqlInsertEvent: IntPreparedStatement
    // Built in localSave, like the other two insert statements, so they can only be used after
    // localSave has started.
    private lateinit var mObjSqlInsertEventValues: IntPreparedStatement
    private lateinit var mObjSqlInsertEventMetrics: IntPreparedStatement

    // Stored event id.

    private var lastEventId: Int = 0

    init
    {
        database = ClsTaskReceptor.getObjInstance().objDatabase
    }

    /** Empty this table of the database. */

    private fun deleteTable(pStrTable: String)
    {
        database.executeRawStatement("DELETE FROM $pStrTable")
    }

    /** Load function for event metrics. */

    private fun loadMetrics(pObjEvent: Report)
    {
        val manager = RestitutionManager()
        val objStatement: IntPreparedStatement

        val strSQL = ("SELECT *"
                + " FROM EVENT_METRICS"
                + " WHERE N_ID_EVENT = :N_ID_EVENT")
        objStatement = database.objGetPreparedQuery(strSQL)
        // lastEventId was set by readEvent from the current EVENTS row, so only that event's
        // metrics are selected.
        objStatement.setInt("N_ID_EVENT", lastEventId)

        val rcsEventMetrics = database.rcsExecuteQuery(objStatement, false, manager)
        while (rcsEventMetrics.blnNext())
        {
            val strMetricName = rcsEventMetrics.strGet("S_METRIC_NAME")
            val dblValue = rcsEventMetrics.dblGet("F_VALUE")
            // Each metric row is added to the report under its stored name; a report with no
            // metric rows keeps an empty metric map.
            pObjEvent.addMetric(strMetricName, dblValue)
        }
        manager.dispose()
    }

    /** Load function for event values. */

    private fun loadValues(pObjEvent: Report)
    {
        val manager = RestitutionManager()
        val objStatement: IntPreparedStatement

        val strSQL = ("SELECT *"
                + " FROM EVENT_VALUES"
                + " WHERE N_ID_EVENT = :N_ID_EVENT")
        objStatement = database.objGetPreparedQuery(strSQL)
        // Same event id as loadMetrics, so the values and metrics of one event are read for the
        // same header row.
        objStatement.setInt("N_ID_EVENT", lastEventId)

        val rcsEventValues = database.rcsExecuteQuery(objStatement, false, manager)
        while (rcsEventValues.blnNext())
        {
            val strValueName = rcsEventValues.strGet("S_VALUE_NAME")
            val strValue = rcsEventValues.strGet("S_VALUE")
            pObjEvent.addValue(strValueName, strValue)
        }
        manager.dispose()
    }

    /** Save function for event header. */

    private fun saveEvent(pObjEvent: Report)
    {
        mObjSqlInsertEvent.setString("S_DES_EVENT", pObjEvent.description)
        mObjSqlInsertEvent.setString("S_TYPE", pObjEvent.type)
        mObjSqlInsertEvent.setString("S_ID_DEVICE", pObjEvent.device)
        mObjSqlInsertEvent.setDate("D_TIMESTAMP", pObjEvent.timestamp)
        database.executeUpdate(mObjSqlInsertEvent)
        // The generated id must be read right after the header insert and before the child
        // inserts, because every value and metric row stores it in N_ID_EVENT.
        lastEventId = database.intGetLastAutoincrementUsed()
        // Values are written before metrics; both use the lastEventId just read.
        saveValues(pObjEvent.values)
        saveMetrics(pObjEvent.metrics)
    }

    /** Save function for event metrics. */

    private fun saveMetrics(pArrMetrics: StringKeyMap<Double>)
    {
        var i = 0
        for ((key, value) in pArrMetrics.entries)
        {
            mObjSqlInsertEventMetrics.setInt("N_ID_EVENT", lastEventId)
            // The row number restarts at 0 for each event, so an event with two metrics gets rows
            // 0 and 1, and the next event starts at 0 again.
            mObjSqlInsertEventMetrics.setInt("N_ID_EVENT_METRICS", i)
            mObjSqlInsertEventMetrics.setString("S_METRIC_NAME", key)
            mObjSqlInsertEventMetrics.setDouble("F_VALUE", value)
            database.executeUpdate(mObjSqlInsertEventMetrics)
            i++
        }
    }

    /** Save function for event values. */

    private fun saveValues(pArrValues: StringKeyMap<String>)
    {
        var i = 0
        for ((key, value) in pArrValues.entries)
        {
            mObjSqlInsertEventValues.setInt("N_ID_EVENT", lastEventId)
            // Numbered per event from 0, in the iteration order of the values map.
            mObjSqlInsertEventValues.setInt("N_ID_EVENT_VALUE", i)
            mObjSqlInsertEventValues.setString("S_VALUE_NAME", key)
            mObjSqlInsertEventValues.setString("S_VALUE", value)
            database.executeUpdate(mObjSqlInsertEventValues)
            i++
        }
    }

    /** Event loading. */

    private fun readEvent(pRcsEvents: IntRecordset): Report
    {
        val event = Report()

        // Fills the header fields from the columns that saveEvent wrote.
        event.description = pRcsEvents.strGet("S_DES_EVENT")
        event.type = pRcsEvents.strGet("S_TYPE")
        event.device = pRcsEvents.strGet("S_ID_DEVICE")
        event.timestamp = pRcsEvents.datGet("D_TIMESTAMP")

        // Load values and metrics.

        lastEventId = pRcsEvents.intGet("N_ID_EVENT")
        // lastEventId was taken from this row's N_ID_EVENT just above; loadValues and loadMetrics
        // depend on it.
        loadValues(event)
        loadMetrics(event)
        return event
    }

    fun blnPendingSavedEvents(): Boolean
    {
        val manager = RestitutionManager()
        val objStatement: IntPreparedStatement

        // Write the SQL statement.

        val strSQL = ("SELECT COUNT(*) AS intCount"
                + " FROM EVENTS")

        // Execute the query and return results.

        objStatement = database.objGetPreparedQuery(strSQL)

        val rcsEvents = database.rcsExecuteQuery(objStatement, true, manager)
        // The query returns a single row holding the count of saved headers.
        val intCount = rcsEvents.intGet("intCount")
        manager.dispose()
        // A count of zero means nothing is waiting in local storage.
        return intCount != 0
    }

    /** Loads the locally saved events into the server logger and deletes them from the local storage. */

    fun localLoad(pObjServerLogger: ClsServerLogger)
    {
        val manager = RestitutionManager()
        val objStatement: IntPreparedStatement

        // Write the SQL statement.

        val strSQL = ("SELECT *"
                + " FROM EVENTS")

        // Execute the query and return results.

        objStatement = database.objGetPreparedQuery(strSQL)

        val rcsEvents = database.rcsExecuteQuery(objStatement, false, manager)
        while (rcsEvents.blnNext())
        {
            val event = readEvent(rcsEvents)
            // Each rebuilt report is appended to the logger's pending list, in the order the rows
            // are read.
            pObjServerLogger.addEvent(event)
        }

        // Delete locally saved events.

        deleteTable("EVENT_VALUES")
        // The tables are emptied only after every row has been read. All rows are removed, not
        // just the ones that were loaded; child tables go first and EVENTS goes last.
        deleteTable("EVENT_METRICS")
        deleteTable("EVENTS")
        manager.dispose()
    }

    /** Saves the pending events in the local storage. */

    fun localSave(pArrPendingEvents: ArrayList<Report>)
    {
        var updateMaker = ClsUpdateMaker()

        // Event rows insert statement creation.

        updateMaker.addField("S_DES_EVENT", null)
        // The fields get null placeholders here; saveEvent fills them by the same names before
        // each insert.
        updateMaker.addField("S_TYPE", null)
        updateMaker.addField("S_ID_DEVICE", null)
        updateMaker.addField("D_TIMESTAMP", null)
        mObjSqlInsertEvent = updateMaker.objGetInsert("EVENTS")
        // A new maker is used for each table so that fields from the previous statement do not
        // carry over.
        updateMaker = ClsUpdateMaker()

        // Event value rows insert statement creation.

        updateMaker.addField("N_ID_EVENT", null)
        updateMaker.addField("N_ID_EVENT_VALUE", null)
        updateMaker.addField("S_VALUE_NAME", null)
        updateMaker.addField("S_VALUE", null)
        mObjSqlInsertEventValues = updateMaker.objGetInsert("EVENT_VALUES")
        updateMaker = ClsUpdateMaker()

        // Event metric rows insert statement creation.

        updateMaker.addField("N_ID_EVENT", null)
        // The column is N_ID_EVENT_METRICS (plural), which differs from the value table;
        // saveMetrics uses this same name.
        updateMaker.addField("N_ID_EVENT_METRICS", null)
        updateMaker.addField("S_METRIC_NAME", null)
        updateMaker.addField("F_VALUE", null)
        mObjSqlInsertEventMetrics = updateMaker.objGetInsert("EVENT_METRICS")

        // Event locally saving.

        for (event in pArrPendingEvents)
        {
            // Each event is written with its header first, then its children. The statements are
            // rebuilt on every localSave call.
            saveEvent(event)
        }
    }
}
