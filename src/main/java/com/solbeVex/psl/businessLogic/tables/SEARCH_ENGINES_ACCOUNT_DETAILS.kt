/*
 * Declares an empty singleton object SEARCH_ENGINES_ACCOUNT_DETAILS, holding no members.
 */
package com.solbeVex.psl.businessLogic.tables

object SEARCH_ENGINES_ACCOUNT_DETAILS {

}
