/*
 * Describes the PRICES table, where a price row ties a price, a quantity and a unit price to one
 * store and one item. The init block registers the columns in defineFields before defineRelations,
 * which looks them up by logical name. Five fields are flagged as primary key: S_User, S_Device,
 * ID, N_Store and N_Item. Three relations are built. Store and Item each match one user, device
 * and id triple, while StoreItem combines both triples in a single relation.
 */
package com.solbeVex.psl.businessLogic.entities

import app.core.i18n.Translator

import org.belleVio.database.entities.ClsEntityField
import org.belleVio.database.entities.ClsEntityRelation

/**
 * Inherits from ClsConcreteEntity, so its task receptor and CEM fields are set before this init
 * block runs.
 */
class ClsPrice : ClsConcreteEntity() {
    init {
        this.caption = Translator.translate("Prices")
        this.physicalName = Globals.strOwner + "PRICES"
        defineFields()
        // Must follow defineFields, since each relation condition reads a field registered there
        // by logical name.
        defineRelations()
    }

    /**
     * Registration order: key fields, price figures, description and last-update date, then the
     * store link and item link, then insert date, selection flag and bookkeeping columns.
     */
    private fun defineFields() {
        var objEntityField1 = ClsEntityField()
        with(objEntityField1) {
            mstrName = "S_User"
            mstrPhysicalName = "S_ID_USER"
            this.mstrCaption = ""
            this.mblnPrimaryKey = true
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField1)


        var objEntityField2 = ClsEntityField()
        with(objEntityField2) {
            mstrName = "S_Device"
            mstrPhysicalName = "S_ID_DEVICE"
            this.mstrCaption = ""
            this.mblnPrimaryKey = true
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField2)


        var objEntityField3 = ClsEntityField()
        with(objEntityField3) {
            mstrName = "ID"
            mstrPhysicalName = "N_ID_PRICE"
            this.mstrCaption = ""
            this.mblnPrimaryKey = true
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField3)


        // F_Price and F_UnitPrice are mandatory with length 12, while F_Quantity is optional with
        // length 14. All three use a 100-wide column.
        var objEntityField4 = ClsEntityField()
        with(objEntityField4) {
            mstrName = "F_Price"
            mstrPhysicalName = "F_PRICE"
            this.mstrCaption = Translator.translate("Price")
            this.mblnMandatory = true
            this.mintLength = 12
            this.mintColumnWidth = 100
        }

        this.addField(objEntityField4)


        // The logical name F_Quantity, also used by ClsItem, maps here to the F_AMOUNT column.
        // Code looking the field up by name must use F_Quantity, not F_AMOUNT.
        var objEntityField5 = ClsEntityField()
        with(objEntityField5) {
            mstrName = "F_Quantity"
            mstrPhysicalName = "F_AMOUNT"
            this.mstrCaption = Translator.translate("Quantity")
            this.mblnMandatory = false
            this.mintLength = 14
            this.mintColumnWidth = 100
        }

        this.addField(objEntityField5)


        var objEntityField6 = ClsEntityField()
        with(objEntityField6) {
            mstrName = "F_UnitPrice"
            mstrPhysicalName = "F_UNIT_PRICE"
            this.mstrCaption = Translator.translate("Unit Price")
            this.mblnMandatory = true
            this.mintLength = 12
            this.mintColumnWidth = 100
        }

        this.addField(objEntityField6)


        var objEntityField7 = ClsEntityField()
        with(objEntityField7) {
            mstrName = "Description"
            mstrPhysicalName = "S_DES_PRICE"
            this.mstrCaption = Translator.translate("Description")
            this.mblnMandatory = false
            this.mintLength = 100
            this.mintColumnWidth = 200
        }

        this.addField(objEntityField7)



        // D_LastUpdate is flagged mandatory and has a 100-wide column but length 0.
        var objEntityField8 = ClsEntityField()
        with(objEntityField8) {
            mstrName = "D_LastUpdate"
            mstrPhysicalName = "D_LAST_UPDATE"
            this.mstrCaption = Translator.translate("Unit")
            this.mblnMandatory = true
            this.mintLength = 0
            this.mintColumnWidth = 100
        }

        this.addField(objEntityField8)


        // Store link triple: S_User_Stores and S_Device_Stores are flagged not mandatory, while
        // N_Store below is flagged primary key instead.
        var objEntityField9 = ClsEntityField()
        with(objEntityField9) {
            mstrName = "S_User_Stores"
            mstrPhysicalName = "S_ID_USER_STORES"
            this.mstrCaption = ""
            this.mblnMandatory = false
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField9)


        var objEntityField10 = ClsEntityField()
        with(objEntityField10) {
            mstrName = "S_Device_Stores"
            mstrPhysicalName = "S_ID_DEVICE_STORES"
            this.mstrCaption = ""
            this.mblnMandatory = false
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField10)

        // Because N_Store is part of the key, prices are told apart per store. For example, rows
        // with the same S_User, S_Device, ID and N_Item but N_Store 1 and 2 have two distinct
        // keys.
        var objEntityField10a = ClsEntityField()
        with(objEntityField10a) {
            mstrName = "N_Store"
            mstrPhysicalName = "N_ID_STORE"
            this.mstrCaption = ""
            this.mblnPrimaryKey = true
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField10a)

        // Item link triple. The Item relation matches it against S_Device, S_User and ID, the
        // logical names of ClsItem's key fields.
        var objEntityField10b = ClsEntityField()
        with(objEntityField10b) {
            mstrName = "S_User_Items"
            mstrPhysicalName = "S_ID_USER_ITEMS"
            this.mstrCaption = ""
            this.mblnMandatory = false
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField10b)

        var objEntityField10c = ClsEntityField()
        with(objEntityField10c) {
            mstrName = "S_Device_Items"
            mstrPhysicalName = "S_ID_DEVICE_ITEMS"
            this.mstrCaption = ""
            this.mblnMandatory = false
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField10c)


        // Like N_Store, N_Item is flagged primary key while its user and device partners are not.
        var objEntityField10d = ClsEntityField()
        with(objEntityField10d) {
            mstrName = "N_Item"
            mstrPhysicalName = "N_ID_ITEM"
            this.mstrCaption = ""
            this.mblnPrimaryKey = true
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField10d)

        // D_Insert, D_Timestamp, S_UserUpdate and B_UpdatedFromServer repeat the bookkeeping
        // columns of ClsItem and ClsCategory with the same mandatory flags.
        var objEntityField11 = ClsEntityField()
        with(objEntityField11) {
            mstrName = "D_Insert"
            mstrPhysicalName = "D_INSERT"
            this.mstrCaption = Translator.translate("")
            this.mblnMandatory = true
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField11)


        // B_Selected carries a translated caption, Selected, and is flagged mandatory.
        var objEntityField12 = ClsEntityField()
        with(objEntityField12) {
            mstrName = "B_Selected"
            mstrPhysicalName = "B_SELECTED"
            this.mstrCaption = Translator.translate("Selected")
            this.mblnMandatory = true
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField12)


        var objEntityField13 = ClsEntityField()
        with(objEntityField13) {
            mstrName = "D_Timestamp"
            mstrPhysicalName = "D_TIMESTAMP"
            this.mstrCaption = Translator.translate("")
            this.mblnMandatory = true
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField13)

        var objEntityField14 = ClsEntityField()
        with(objEntityField14) {
            mstrName = "S_UserUpdate"
            mstrPhysicalName = "S_ID_USER_UPDATE"
            this.mstrCaption = Translator.translate("")
            this.mblnMandatory = false
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField14)


        var objEntityField15 = ClsEntityField()
        with(objEntityField15) {
            mstrName = "B_UpdatedFromServer"
            mstrPhysicalName = "B_UPDATED_FROM_SERVER"
            this.mstrCaption = Translator.translate("")
            this.mblnMandatory = true
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField15)

    }


    /**
     * Builds three relations and adds each to relations under the name given to its
     * ClsEntityRelation. Every condition pairs a local field, found with fields.get by logical
     * name, with a string name.
     */
    private fun defineRelations() {
        // StoreItem uses all six link fields at once. Its string names keep the _Stores and _Items
        // suffixes and use N_StoreId and N_ItemId, unlike the Store and Item relations below,
        // which use S_Device, S_User and ID.
        var objEntityRelation = ClsEntityRelation(this,"StoreItem")
        with(objEntityRelation) {
            this.addCondition(fields.get("S_Device_Stores"), "S_Device_Stores")
            this.addCondition(fields.get("S_User_Stores"), "S_User_Stores")

            this.addCondition(fields.get("N_Store"), "N_StoreId")

            this.addCondition(fields.get("S_Device_Items"), "S_Device_Items")
            this.addCondition(fields.get("S_User_Items"), "S_User_Items")
            this.addCondition(fields.get("N_Item"), "N_ItemId")
        }

        this.relations.add("StoreItem", objEntityRelation)

        // Store and Item reuse StoreItem's local fields, split into one triple each. For example,
        // Store matches S_Device_Stores, S_User_Stores and N_Store to S_Device, S_User and ID.
        objEntityRelation = ClsEntityRelation(this,"Store")
        with(objEntityRelation) {
            this.addCondition(fields.get("S_Device_Stores"), "S_Device")
            this.addCondition(fields.get("S_User_Stores"), "S_User")
            this.addCondition(fields.get("N_Store"), "ID")
        }

        this.relations.add("Store", objEntityRelation)

        // Item relation: its conditions name S_Device, S_User and ID, the logical names ClsItem
        // gives its key fields.
        objEntityRelation = ClsEntityRelation(this,"Item")
        with(objEntityRelation) {
            this.addCondition(fields.get("S_Device_Items"), "S_Device")
            this.addCondition(fields.get("S_User_Items"), "S_User")
            this.addCondition(fields.get("N_Item"), "ID")
        }

        this.relations.add("Item", objEntityRelation)
    }


    companion object {

    }
}
