/*
 * Declares an empty singleton object that has no members.
 */
package com.solbeVex.psl.businessLogic

object ObjIdSqlVariables
