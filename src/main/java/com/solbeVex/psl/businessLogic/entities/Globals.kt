package com.solbeVex.psl.businessLogic.entities

/**
 * Values shared by the local entity definitions.
 */
object Globals {
    /** Schema owner prefixed to the local table names; SQLite has none. */
    var strOwner: String = ""
}
