/*
 * Defines the EXTERNAL_USERS entity with a translated caption, a table name prefixed by
 * Globals.strOwner, and four fields. Three of them together form the composite primary key, and
 * the fourth is the mandatory name.
 */
package com.solbeVex.psl.businessLogic.entities

import app.core.i18n.Translator
import org.belleVio.database.entities.ClsEntity
import org.belleVio.database.entities.ClsEntityField

/**
 * Describes the EXTERNAL_USERS table, the people a shopping list item can be assigned to, keyed
 * like ClsUnit by user, device and a per-device ID.
 */
class ClsExternalUser : ClsEntity() {
    /**
     * Running defineFields from init means the fields exist as soon as an instance is constructed.
     */
    init {
        caption = Translator.translate("External Users")
        // With strOwner left empty, as Globals declares it, the name is just EXTERNAL_USERS.
        physicalName = Globals.strOwner + "EXTERNAL_USERS"
        this.defineFields()
    }

    private fun defineFields() {
        var field: ClsEntityField

        // Each key field gets its own new ClsEntityField, and the fields are added in key order.
        field = ClsEntityField()
        field.mstrName = "S_User"
        field.mstrPhysicalName = "S_ID_USER"
        field.mblnPrimaryKey = true
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "S_Device"
        field.mstrPhysicalName = "S_ID_DEVICE"
        field.mblnPrimaryKey = true
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "ID"
        field.mstrPhysicalName = "I_ID_EXTERNAL_USER"
        field.mblnPrimaryKey = true
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "Description"
        field.mstrPhysicalName = "S_NAME"
        field.mstrCaption = Translator.translate("Name")
        field.mblnMandatory = true
        field.mintLength = 100
        field.mintColumnWidth = 200
        this.addField(field)
    }
}
