/*
 * Describes the remote accounts table as an entity. The constructor sets a translated caption and
 * builds the table name by putting the remote database's owner string in front of "ACCOUNTS". It
 * then registers seven column definitions through addField. S_ID_USER is the only key. Every other
 * column is mandatory. None of them sets mstrName, so each field carries only its physical column
 * name.
 */
package com.solbeVex.psl.businessLogic.entities.remote

import app.core.i18n.Translator

import org.belleVio.database.entities.ClsEntity
import org.belleVio.database.entities.ClsEntityField

class ClsAccount : ClsEntity() {
    init {
        this.caption = Translator.translate("Accounts")
        // The owner prefix is read once, when the object is constructed, so the table name follows
        // the remote database held by taskReceptor at that moment.
        this.physicalName = taskReceptor.objRemoteDatabase.getStrOwner() + "ACCOUNTS"
        createFields()
    }

    private fun createFields() {
        var field: ClsEntityField

        field = ClsEntityField()
        field.mstrPhysicalName = "S_ID_USER"
        field.mstrCaption = ""
        // This single-column key is the same column that ClsAccountDetailFunction filters on when
        // it reads or updates an account.
        field.setMblnPrimaryKey(true)
        field.mintLength = 0
        field.mintColumnWidth = 0
        addField(field)

        field = ClsEntityField()
        field.mstrPhysicalName = "S_USER_NAME"
        field.mstrCaption = Translator.translate("Title")
        field.setMblnMandatory(true)
        // Only the user name gets a length (100) and a display width (200); every other non-key
        // column leaves both at 0.
        field.mintLength = 100
        field.mintColumnWidth = 200
        addField(field)

        field = ClsEntityField()
        field.mstrPhysicalName = "S_MAIL"
        field.mstrCaption = Translator.translate("")
        field.setMblnMandatory(true)
        field.mintLength = 0
        field.mintColumnWidth = 0
        addField(field)

        field = ClsEntityField()
        field.mstrPhysicalName = "S_PASSWORD"
        field.mstrCaption = Translator.translate("")
        field.setMblnMandatory(true)
        field.mintLength = 0
        field.mintColumnWidth = 0
        addField(field)

        field = ClsEntityField()
        field.mstrPhysicalName = "I_MAX_DEVICES"
        field.mstrCaption = Translator.translate("")
        field.setMblnMandatory(true)
        field.mintLength = 0
        field.mintColumnWidth = 0
        addField(field)

        field = ClsEntityField()
		field.mstrPhysicalName = "B_FREE"
        field.mstrCaption = Translator.translate("")
        field.setMblnMandatory(true)
        field.mintLength = 0
        field.mintColumnWidth = 0
        addField(field)

        field = ClsEntityField()
        field.mstrPhysicalName = "B_ACTIVE"
        field.mstrCaption = Translator.translate("")
        field.setMblnMandatory(true)
        field.mintLength = 0
        field.mintColumnWidth = 0
        addField(field)
    }
}
