/*
 * Describes a link table between stores and items, keyed by six columns: the user, device and ID
 * of a store, plus the user, device and ID of an item. The init block sets the caption and
 * owner-prefixed physical name and registers the columns with defineFields. Only then does it
 * build two relations with defineRelations, which look the columns up by mstrName. Besides the
 * key, each row carries a state and an active flag, both of length 1. It also has the same insert,
 * timestamp, updating-user and server-update columns as ClsStore and ClsUnit.
 */
package com.solbeVex.psl.businessLogic.entities

import app.core.i18n.Translator
import org.belleVio.database.entities.ClsEntityField
import org.belleVio.database.entities.ClsEntityRelation

/**
 * Derives from ClsConcreteEntity, whereas ClsStore and ClsUnit derive from ClsEntity directly;
 * fields, relations and addField are inherited, not declared here.
 */
class ClsStoreItem : ClsConcreteEntity() {
    init {
        caption = Translator.translate("Store Items")
        physicalName = Globals.strOwner + "STORES_ITEMS"
        this.defineFields()
        // defineRelations reads fields by the names registered in defineFields, so this call has
        // to stay after that one.
        this.defineRelations()
    }

    private fun defineFields() {
        var field: ClsEntityField

        // The user and device columns for both sides are mandatory key columns, so the primary
        // key spans both user/device/ID triples.
        field = ClsEntityField()
        field.mstrName = "S_User_Stores"
        field.mstrPhysicalName = "S_ID_USER_STORES"
        field.mstrCaption = ""
        field.mblnMandatory = true
        field.mblnPrimaryKey = true
        field.mintLength = 0
        field.mintColumnWidth = 0
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "S_Device_Stores"
        field.mstrPhysicalName = "S_ID_DEVICE_STORES"
        field.mstrCaption = ""
        field.mblnMandatory = true
        field.mblnPrimaryKey = true
        field.mintLength = 0
        field.mintColumnWidth = 0
        this.addField(field)

        // N_StoreId and N_ItemId, together with the user and device columns, form the key, so one
        // store can list a given item ID once per item user and device.
        field = ClsEntityField()
        // Unlike the user and device key columns, N_StoreId and N_ItemId do not set mblnMandatory,
        // so they keep whatever value ClsEntityField starts with.
        field.mstrName = "N_StoreId"
        field.mstrPhysicalName = "N_ID_STORE"
        field.mstrCaption = ""
        field.mblnPrimaryKey = true
        field.mintLength = 0
        field.mintColumnWidth = 0
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "S_User_Items"
        field.mstrPhysicalName = "S_ID_USER_ITEMS"
        field.mstrCaption = ""
        field.mblnMandatory = true
        field.mblnPrimaryKey = true
        field.mintLength = 0
        field.mintColumnWidth = 0
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "S_Device_Items"
        field.mstrPhysicalName = "S_ID_DEVICE_ITEMS"
        field.mstrCaption = ""
        field.mblnMandatory = true
        field.mblnPrimaryKey = true
        field.mintLength = 0
        field.mintColumnWidth = 0
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "N_ItemId"
        field.mstrPhysicalName = "N_ID_ITEM"
        field.mstrCaption = ""
        field.mblnPrimaryKey = true
        field.mintLength = 0
        field.mintColumnWidth = 0
        this.addField(field)

        field = ClsEntityField()
        // N_State and B_Active are mandatory, with length 1, column width 0 and no caption.
        field.mstrName = "N_State"
        field.mstrPhysicalName = "N_STATE"
        field.mstrCaption = ""
        field.mblnMandatory = true
        field.mintLength = 1
        field.mintColumnWidth = 0
        this.addField(field)

        field = ClsEntityField()
        field.mstrName = "B_Active"
        field.mstrPhysicalName = "B_ACTIVE"
        field.mstrCaption = ""
        field.mblnMandatory = true
        field.mintLength = 1
        field.mintColumnWidth = 0
        this.addField(field)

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

    private fun defineRelations() {
        var relation: ClsEntityRelation

        // Each relation lists three conditions, each pairing a local column with a column name on
        // the related side, for example S_Device_Stores with S_Device. Those related names match
        // the mstrName values of ClsStore's key columns.
        relation = ClsEntityRelation(this, "Store")
        relation.addCondition(fields["S_Device_Stores"], "S_Device")
        relation.addCondition(fields["S_User_Stores"], "S_User")
        relation.addCondition(fields["N_StoreId"], "ID")
        // The relation is stored under the same string that was given to its constructor, "Store",
        // so both strings have to change together.
        relations.add("Store", relation)

        relation = ClsEntityRelation(this, "Item")
        // The Item side uses the same three related names, S_Device, S_User and ID, against the
        // item key columns S_Device_Items, S_User_Items and N_ItemId.
        relation.addCondition(fields["S_Device_Items"], "S_Device")
        relation.addCondition(fields["S_User_Items"], "S_User")
        relation.addCondition(fields["N_ItemId"], "ID")
        relations.add("Item", relation)
    }

    companion object {}
}
