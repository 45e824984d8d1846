/*
 * Holds a three-part key of user, device and numeric id, and copies it between form input, extras,
 * session, recordsets, maps, SQL parameters and update builders. The values live in the inherited
 * strUserId, strDeviceId and intId. setFieldNames must run before any method that reads the
 * lateinit names, or Kotlin throws UninitializedPropertyAccessException. Field names address
 * columns and map keys, while parameter names address SQL placeholders. setFieldNames makes both
 * sets of names equal, so setParameterNames only takes effect when called after it.
 */
package com.solbeVex.psl.businessLogic

import app.collection.StringKeyMap
import web.form.ParamReader
import shared.data.model.identity.ItemIdentity
import org.belleVio.ClsTaskReceptor
import org.belleVio.database.ClsUpdateMaker
import org.belleVio.database.preparedStatement.ClsSqlParameters
import org.belleVio.database.preparedStatement.IntPreparedStatement
import org.belleVio.database.recordset.IntRecordset

class ClsElementIdentifierBL : ItemIdentity {
    /**
     * Left empty, field names in strGetWhereExpression stay unqualified.
     */
    private var tableName = ""

    private lateinit var userFieldName: String
    private lateinit var deviceFieldName: String
    private lateinit var idFieldName: String

    private lateinit var userParameterName: String
    private lateinit var deviceParameterName: String
    private lateinit var idParameterName: String

    /**
     * Every constructor fetches this from the ClsTaskReceptor singleton, so the form, extra and
     * session setters read the objInpDTO that was current when the object was built.
     */
    private lateinit var inputDto: ParamReader

    constructor() : super()
    {
        initInputDto()
    }

    private fun initInputDto()
    {
         inputDto = ClsTaskReceptor.getObjInstance().objInpDTO
    }

    private fun qualifyFieldName( pStrFieldName: String ): String
    {
        // Example: table "t" and field "usr" give "t.usr". Only strGetWhereExpression uses this;
        // maps and update fields get bare names.
        return  if( tableName != "" ) "$tableName.$pStrFieldName"  else pStrFieldName
    }

    /**
     * Keys are the field names, not the parameter names, and are never table-qualified.
     */
    fun setCollection(pCltTargetCollection: StringKeyMap<Any>) {
        pCltTargetCollection.add(userFieldName, strUserId)
        pCltTargetCollection.add(deviceFieldName, strDeviceId)
        pCltTargetCollection.add(idFieldName, intId)
    }

    /**
     * Calling this again overwrites any names set earlier through setParameterNames.
     */
    fun setFieldNames(pStrUserFieldName: String, pStrDeviceFieldName: String, pStrIdFieldName: String,
                      pStrTableName: String = "")
    {
        tableName = pStrTableName

        userFieldName = pStrUserFieldName
        deviceFieldName = pStrDeviceFieldName
        idFieldName = pStrIdFieldName

        // Parameter names default to the field names.
        userParameterName = pStrUserFieldName
        deviceParameterName = pStrDeviceFieldName
        idParameterName = pStrIdFieldName
    }

    fun setValues(pStrUserId: String, pStrDeviceId: String, pIntId: Int) {
        strUserId = pStrUserId
        strDeviceId = pStrDeviceId
        intId = pIntId
    }

    /**
     * The arguments are control names, not values; the id control is read as an Int.
     */
    fun setFromControls(pStrUserId: String, pStrDeviceId: String, pStrConcreteId: String) {
        strUserId = inputDto.getFormString(pStrUserId)
        strDeviceId = inputDto.getFormString(pStrDeviceId)
        intId = inputDto.getFormInt(pStrConcreteId)
    }

    fun setFromExtraValues(pStrUserId: String, pStrDeviceId: String, pStrConcreteId: String)
    {
        strUserId = inputDto.getExtraString(pStrUserId)
        strDeviceId = inputDto.getExtraString(pStrDeviceId)
        intId = inputDto.getExtraIntegerObject(pStrConcreteId)
    }

    /**
     * The caller names the columns here, unlike the one-argument overload, which uses the
     * configured field names.
     */
    fun setFromRecordset(pRcsRecordset: IntRecordset, pStrUserId: String, pStrDeviceId: String, pStrConcreteId: String)
    {
        strUserId = pRcsRecordset.strGet(pStrUserId)
        strDeviceId = pRcsRecordset.strGet(pStrDeviceId)
        intId = pRcsRecordset.intGet(pStrConcreteId)
    }

    fun setFromSession(pStrUserId: String, pStrDeviceId: String, pStrConcreteId: String)
    {
        strUserId = inputDto.getSessionString(pStrUserId)
        strDeviceId = inputDto.getSessionString(pStrDeviceId)
        // The !! throws NullPointerException when the session has no value for the id key.
        intId = inputDto.getSessionIntegerObject(pStrConcreteId)!!
    }

    fun setParameterNames(pStrUserFieldName: String, pStrDeviceFieldName: String, pStrIdFieldName: String) {
        userParameterName = pStrUserFieldName
        deviceParameterName = pStrDeviceFieldName
        idParameterName = pStrIdFieldName
    }

    /**
     * Values are bound by parameter name, so these must match the placeholders emitted by
     * strGetWhereExpression.
     */
    fun setPreparedStatement(pObjSql: IntPreparedStatement) {
        pObjSql.setString(userParameterName, strUserId)
        pObjSql.setString(deviceParameterName, strDeviceId)
        pObjSql.setInt(idParameterName, intId)
    }

    fun setSqlParameters(pObjSqlParameters: ClsSqlParameters) {
        pObjSqlParameters.add(userParameterName, strUserId)
        pObjSqlParameters.add(deviceParameterName, strDeviceId)
        pObjSqlParameters.add(idParameterName, intId)
    }

    fun setUpdateMaker(pObjUpdateMaker: ClsUpdateMaker) {
        pObjUpdateMaker.addField(userFieldName, strUserId)
        pObjUpdateMaker.addField(deviceFieldName, strDeviceId)
        pObjUpdateMaker.addField(idFieldName, intId)
    }

    /**
     * Example: setFieldNames("usr", "dev", "id", "t") yields "t.usr = :usr AND t.dev = :dev AND
     * t.id = :id". Only field names are qualified; placeholders use the parameter names as they
     * are.
     */
    fun strGetWhereExpression(): String {
        return qualifyFieldName(userFieldName) + " = :" + userParameterName + " AND " +
                qualifyFieldName(deviceFieldName) + " = :" + deviceParameterName + " AND " +
                qualifyFieldName(idFieldName) +  " = :" + idParameterName
    }

    constructor( pStrUserId: String, pStrDeviceId: String, pIntId: Int ) : super( pStrUserId, pStrDeviceId, pIntId )
    {
        initInputDto()
    }

    /**
     * Requires setFieldNames first, since the column names come from the lateinit fields.
     */
    fun setFromRecordset(pRcsRecordset: IntRecordset) {
        strUserId = pRcsRecordset.strGet(userFieldName)
        strDeviceId = pRcsRecordset.strGet(deviceFieldName)
        intId = pRcsRecordset.intGet(idFieldName)
    }

    constructor(pCltValues: StringKeyMap<Any>, pStrUserIdKey: String, pStrDeviceIdKey: String, pStrIdKey: String)
    : super(pCltValues, pStrUserIdKey, pStrDeviceIdKey, pStrIdKey)
    {
        initInputDto()
    }
}
