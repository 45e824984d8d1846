/*
 * Describes a table of stores to the entity framework. The init block sets a translated caption
 * and an owner-prefixed physical name, then defineFields registers each column through addField.
 * Each column has a logical name (mstrName), a physical column name, flags and sizes. S_User,
 * S_Device and ID together form a composite primary key. They are followed by a description, a
 * discount and an image, then insert, timestamp, updating-user and server-update columns.
 */
package com.solbeVex.psl.businessLogic.entities

import app.core.i18n.Translator
import org.belleVio.database.entities.ClsEntity
import org.belleVio.database.entities.ClsEntityField

class ClsStore : ClsEntity() {
    init {
        caption = Translator.translate("Stores")
        // The table name is prefixed with Globals.strOwner, so the physical name changes with that
        // owner value.
        physicalName = Globals.strOwner + "STORES"
        // Fields are defined last, after caption and physicalName are set. Globals.strOwner is
        // read only here, so an instance keeps the name it got at construction: with an owner of
        // "APP_", it stays "APP_STORES" even if the owner changes later.
        this.defineFields()
    }

    private fun defineFields() {
        // One variable is reused, but each block assigns a new ClsEntityField before setting it,
        // so no setting carries over from the previous column.
        var field: ClsEntityField

        // S_User, S_Device and ID are the key columns here. ClsStoreItem's "Store" relation names
        // exactly these three mstrName values on its related side, so they must stay in step with
        // it.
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
        field.mstrName = "ID"
        field.mstrPhysicalName = "N_ID_STORE"
        field.mstrCaption = ""
        field.mblnPrimaryKey = true
        field.mintLength = 0
        field.mintColumnWidth = 0
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "Description"
        field.mstrPhysicalName = "S_DES_STORE"
        // Unlike the key columns, the data columns pass a translated caption and set a non-zero
        // length and column width.
        field.mstrCaption = Translator.translate("Description")
        field.mblnMandatory = true
        field.mintLength = 100
        field.mintColumnWidth = 200
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "F_Discount"
        field.mstrPhysicalName = "F_DISCOUNT"
        field.mstrCaption = Translator.translate("Discount")
        field.mblnMandatory = false
        // Discount is optional, with length 5 and a narrower column width of 100, against 100 and
        // 200 for the text columns.
        field.mintLength = 5
        field.mintColumnWidth = 100
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "S_Image"
        field.mstrPhysicalName = "S_IMAGE"
        field.mstrCaption = Translator.translate("Image")
        field.mblnMandatory = false
        field.mintLength = 100
        field.mintColumnWidth = 200
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "D_Insert"
        field.mstrPhysicalName = "D_INSERT"
        // The last four columns pass an empty string to Translator.translate and use zero length
        // and width. D_Insert, D_Timestamp and B_UpdatedFromServer are mandatory, while
        // S_UserUpdate is not.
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
