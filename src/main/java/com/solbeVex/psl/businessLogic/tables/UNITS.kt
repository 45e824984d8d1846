/*
 * Declares an empty singleton object named UNITS, with no members.
 */
package com.solbeVex.psl.businessLogic.tables

object UNITS {
}
