/*
 * Holds one report's description, device, type and timestamp, along with named string values and
 * numeric metrics. buildParams gathers all of these into one keyed map.
 */
package app.report

import app.collection.StringKeyMap
import app.report.util.time.TimeUtil
import java.util.Date

class Report {

    /**
     * The no-argument constructor leaves these four properties unset. Reading them before
     * assignment, as buildParams does, throws UninitializedPropertyAccessException.
     */
    lateinit var description: String
    lateinit var device: String
    lateinit var type: String
    lateinit var timestamp: Date

    val values = StringKeyMap<String>()
    val metrics = StringKeyMap<Double>()

    /**
     * The timestamp is taken when the report is created. Call updateTimestamp to refresh it later.
     */
    constructor(strDescription: String, strDevice: String, strType: String) {
        description = strDescription
        device = strDevice
        type = strType
        timestamp = TimeUtil.datGetTimestamp()
    }

    constructor()

    fun addMetric(pStrName: String, pDblValue: Double) {
        metrics.add(pStrName, pDblValue)
    }

    fun addValue(pStrName: String, pStrValue: String) {
        values.add(pStrName, pStrValue)
    }

    /**
     * The values and metrics maps are added as the same objects, so later changes to them appear
     * in the returned map.
     */
    fun buildParams(): StringKeyMap<Any> {
        val params = StringKeyMap<Any>()
        params.add("STR_DESCRIPTION", description)
        params.add("STR_DEVICE", device)
        params.add("STR_TYPE", type)
        params.add("DAT_TIMESTAMP", timestamp)
        params.add("CLT_VALUES", values)
        params.add("CLT_METRICS", metrics)
        return params
    }

    fun updateTimestamp() {
        timestamp = TimeUtil.datGetTimestamp()
    }
}
