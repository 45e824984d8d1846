/*
 * Describes a table of units with the same shape as ClsStore, minus the discount and image
 * columns. It has a composite key of S_User, S_Device and ID, a mandatory description of length
 * 100, and the insert, timestamp, updating-user and server-update columns. The init block sets a
 * translated caption and an owner-prefixed physical name before defineFields registers each column
 * through addField.
 */
package com.solbeVex.psl.businessLogic.entities

import app.core.i18n.Translator
import org.belleVio.database.entities.ClsEntity
import org.belleVio.database.entities.ClsEntityField

class ClsUnit : ClsEntity() {
    init {
        caption = Translator.translate("Units")
        // The physical name is Globals.strOwner + "UNITS".
        physicalName = Globals.strOwner + "UNITS"
        // Globals.strOwner is read only once, during construction, so an owner of "APP_" gives
        // "APP_UNITS" for the life of the instance, even if the owner changes later.
        this.defineFields()
    }

    private fun defineFields() {
        var field: ClsEntityField

        field = ClsEntityField()
        field.mstrName = "S_User"
        field.mstrPhysicalName = "S_ID_USER"
        field.mstrCaption = ""
        field.mblnPrimaryKey = true
        field.mintLength = 0
        field.mintColumnWidth = 0
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "S_Device"
        field.mstrPhysicalName = "S_ID_DEVICE"
        field.mstrCaption = ""
        field.mblnPrimaryKey = true
        field.mintLength = 0
        field.mintColumnWidth = 0
        this.addField(field)

        field = ClsEntityField()
        // Of the three key columns, only this one's physical name differs from ClsStore, where ID
        // maps to N_ID_STORE; the logical names stay identical.
        field.mstrName = "ID"
        field.mstrPhysicalName = "N_ID_UNIT"
        field.mstrCaption = ""
        field.mblnPrimaryKey = true
        field.mintLength = 0
        field.mintColumnWidth = 0
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "Description"
        field.mstrPhysicalName = "S_DES_UNIT"
        field.mstrCaption = Translator.translate("Description")
        field.mblnMandatory = true
        field.mintLength = 100
        field.mintColumnWidth = 200
        this.addField(field)

        // These columns pass an empty string as caption and use zero length and width; of the
        // four, only S_UserUpdate is optional.
        field = ClsEntityField()
        field.mstrName = "D_Insert"
        field.mstrPhysicalName = "D_INSERT"
        field.mstrCaption = Translator.translate("")
        field.mblnMandatory = true
        field.mintLength = 0
        field.mintColumnWidth = 0
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "D_Timestamp"
        field.mstrPhysicalName = "D_TIMESTAMP"
        field.mstrCaption = Translator.translate("")
        field.mblnMandatory = true
        field.mintLength = 0
        field.mintColumnWidth = 0
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "S_UserUpdate"
        field.mstrPhysicalName = "S_ID_USER_UPDATE"
        field.mstrCaption = Translator.translate("")
        field.mblnMandatory = false
        field.mintLength = 0
        field.mintColumnWidth = 0
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "B_UpdatedFromServer"
        field.mstrPhysicalName = "B_UPDATED_FROM_SERVER"
        field.mstrCaption = Translator.translate("")
        field.mblnMandatory = true
        field.mintLength = 0
        field.mintColumnWidth = 0
        this.addField(field)
    }

    companion object {}
}
