/*
 * Base entity whose construction first stores the objects returned by
 * ClsConcreteTaskReceptor.getObjInstance() and ClsCEM.getObjInstance() in private fields.
 */
package com.solbeVex.psl.businessLogic.entities

import com.solbeVex.psl.businessLogic.ClsCEM
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor

import org.belleVio.database.entities.ClsEntity

abstract class ClsConcreteEntity : ClsEntity() {
    private val taskReceptor2 = ClsConcreteTaskReceptor.getObjInstance()
    private val cem: ClsCEM = ClsCEM.getObjInstance()
}
