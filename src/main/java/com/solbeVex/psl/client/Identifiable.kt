/*
 * Contract for objects carrying a nullable, mutable Long id and a read-only DelayedSyncTimer.
 */
package com.solbeVex.psl.client

import com.solbeVex.psl.client.timer.DelayedSyncTimer

interface Identifiable {
    var id: Long?
    val filter:  DelayedSyncTimer
}
