/*
 * Generates and runs one UPDATE that nulls the child table's key columns wherever they are all
 * filled but match no parent row. buildUpdateSql reads the relation's field pairs and physical
 * names from the ClsEntityManager singleton and assembles the statement. getUpdateSql builds it
 * once per instance and then reuses it, so later changes to the relation are not picked up.
 * ensureIntegrity prepares and executes the statement on the database captured at construction.
 */
package com.solbeVex.psl.businessLogic

import app.core.text.StringUtil
import org.belleVio.database.ClsDatabase
import org.belleVio.database.entities.ClsEntityManager
import org.belleVio.database.entities.ClsEntityRelation

/**
 * Sets the foreign key columns of child rows to NULL when no matching parent row exists.
 */
class ClsNullableRelation(strParentTable: String, strChildTable: String ) {
    private val parentTable = strParentTable
    private val childTable = strChildTable
    /**
     * Stays null until the first ensureIntegrity call fills it.
     */
    private var cachedUpdateSql: String? = null

    private val database: ClsDatabase = ClsConcreteTaskReceptor.getObjInstance().objDatabase

    private fun buildUpdateSql(): String
    {
        val objEntityManager = ClsEntityManager.getObjInstance()
        val objRelation = objEntityManager.objGetRelation(parentTable, childTable)
        val relation = objRelation.relation
        val isReversed = objRelation.reversed
        val strParentPhysicalName = objEntityManager.strPhysicalName( parentTable )
        val strChildPhysicalName = objEntityManager.strPhysicalName( childTable )

        var strNullExpression = ""
        var strSetNullExpression = ""
        var strJoinExpression = ""

        // In each pair, FIRST is read as the parent column and SECOND as the child column, both
        // resolved with the relation's reversed flag.
        relation.arrFields.forEach { ClsEntityRelationCondition ->
            val strParentPhysicalFieldName = ClsEntityRelationCondition
                .objGetField( ClsEntityRelation.enmPosition.FIRST, isReversed ).mstrPhysicalName
            val strChildPhysicalFieldName = ClsEntityRelationCondition
                .objGetField( ClsEntityRelation.enmPosition.SECOND, isReversed ).mstrPhysicalName

            // Update FK to NULL.
            strSetNullExpression += strChildPhysicalFieldName + " = NULL, "

            // FK NOT NULL
            strNullExpression += strChildPhysicalFieldName + " IS NOT NULL AND "

            // FK = PK
            strJoinExpression += strChildPhysicalName + "." + strChildPhysicalFieldName + " = " +
                                    strParentPhysicalName + "." + strParentPhysicalFieldName + " AND "
        }

        // Drops the trailing ", " and " AND " separators that the loop leaves after the last pair.
        strSetNullExpression = StringUtil.strRemoveLastCharacters( strSetNullExpression, 2 )
        strNullExpression = StringUtil.strRemoveLastCharacters( strNullExpression, 5 )
        strJoinExpression = StringUtil.strRemoveLastCharacters( strJoinExpression,5 )

        // With one pair, child column pid to parent column id, this gives "UPDATE child SET pid =
        // NULL WHERE pid IS NOT NULL AND NOT EXISTS (SELECT 1 FROM parent WHERE child.pid =
        // parent.id)". Rows with any null key column are left untouched.
        val strSql =
        "UPDATE $strChildPhysicalName " +
        "SET $strSetNullExpression " +
        "WHERE $strNullExpression " +
        "AND NOT EXISTS (" +
            "SELECT 1 " +
            "FROM $strParentPhysicalName " +
            "WHERE $strJoinExpression" +
        ")"

        return strSql
    }

    private fun getUpdateSql(): String
    {
        return cachedUpdateSql ?: buildUpdateSql().also { cachedUpdateSql = it }
    }


    /**
     * The number of rows changed is not returned.
     */
    fun ensureIntegrity() {
        val strUpdate = getUpdateSql()
        val objPrepared = database.objGetPreparedUpdate(strUpdate)
        database.executeUpdate(objPrepared)
    }

    fun getStrChildTable(): String
    {
        return childTable
    }

    fun getStrParentTable(): String
    {
        return parentTable
    }
}
