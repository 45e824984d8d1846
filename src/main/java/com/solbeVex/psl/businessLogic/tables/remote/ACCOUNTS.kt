/*
 * Declares an empty singleton object ACCOUNTS in the remote tables package.
 */
package com.solbeVex.psl.businessLogic.tables.remote

object ACCOUNTS {

}
