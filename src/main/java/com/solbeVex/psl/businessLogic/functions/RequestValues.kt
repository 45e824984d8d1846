package com.solbeVex.psl.businessLogic.functions

import app.collection.StringKeyMap
import org.belleVio.ClsTaskReceptor

/**
 * Reads the input of the running request: collections come from its extra values (the inputs the
 * viewer adds), single values from its form controls.
 */
object RequestValues {

    fun collection(pStrKey: String): StringKeyMap<Any> {
        // The unchecked cast does not check element types; a value of another type fails only when
        // it is read.
        @Suppress("UNCHECKED_CAST")
        return ClsTaskReceptor.getObjInstance().objInpDTO.getExtraMap(pStrKey) as StringKeyMap<Any>
    }

    /**
     * Single values come from the form controls, not from the extra maps.
     */
    fun doubleValue(pStrKey: String): Double {
        return ClsTaskReceptor.getObjInstance().objInpDTO.getFormDouble(pStrKey)
    }

    fun booleanValue(pStrKey: String): Boolean {
        return ClsTaskReceptor.getObjInstance().objInpDTO.getFormBoolean(pStrKey)
    }
}
