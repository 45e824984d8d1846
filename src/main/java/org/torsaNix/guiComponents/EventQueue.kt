/*
 * Collects reports in a list that callers read by reference and clear, and each new instance
 * overwrites a private static reference to itself.
 */
package org.torsaNix.guiComponents

import app.report.Report

class EventQueue {
  private val events = ArrayList<Report>()
  fun addEvent(pObjEvent: Report) {
    events.add(pObjEvent)
  }

  fun getEvents(): ArrayList<Report> = events

  fun clearEvents() {
    events.clear()
  }

  init {
    sInstance = this
  }

  companion object {
    // mimic single instance
    private var sInstance: EventQueue? = null
  }
}
