/*
 * Describes the ITEMS table and how an item links to a category and a unit. The init block sets
 * caption and physical name, then defineFields registers every column. Then defineRelations builds
 * two ClsEntityRelation objects that look those columns up by logical name, so the two calls must
 * stay in that order. An item is keyed by S_User, S_Device and ID. Its category and its unit are
 * each referenced by a user, device and id triple of non-key fields. It also carries stock and
 * quantity figures, notes, an S_Image column and bookkeeping columns.
 */
package com.solbeVex.psl.businessLogic.entities

import app.core.i18n.Translator

import org.belleVio.database.entities.ClsEntityField
import org.belleVio.database.entities.ClsEntityRelation

/**
 * Extends ClsConcreteEntity, so the task receptor and CEM objects are fetched before this init
 * block runs.
 */
class ClsItem : ClsConcreteEntity() {
    init {
        this.caption = Translator.translate("Items")
        this.physicalName = Globals.strOwner + "ITEMS"
        defineFields()
        // Must follow defineFields, because each relation condition calls fields.get with a
        // logical name registered there, such as Category or S_Device_Units.
        defineRelations()
    }



    /**
     * Registers columns in a fixed order: the three key fields and the description, then the
     * category link, stock figures and the unit link, then notes, image and bookkeeping columns.
     */
    private fun defineFields() {
        val objEntityField1 = ClsEntityField()
        with(objEntityField1) {
            mstrName = "S_User"
            mstrPhysicalName = "S_ID_USER"
            this.mstrCaption = ""
            this.mblnPrimaryKey = true
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField1)

        val objEntityField2 = ClsEntityField()
        with(objEntityField2) {
            mstrName = "S_Device"
            mstrPhysicalName = "S_ID_DEVICE"
            this.mstrCaption = ""
            this.mblnPrimaryKey = true
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField2)

        // ID completes the three-part key. ClsPrice refers to an item through S_User_Items,
        // S_Device_Items and N_Item, matched against S_User, S_Device and ID.
        val objEntityField3 = ClsEntityField()
        with(objEntityField3) {
            mstrName = "ID"
            mstrPhysicalName = "N_ID_ITEM"
            this.mstrCaption = ""
            this.mblnPrimaryKey = true
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField3)

        val objEntityField4 = ClsEntityField()
        with(objEntityField4) {
            mstrName = "Description"
            mstrPhysicalName = "S_DES_ITEM"
            this.mstrCaption = Translator.translate("Description")
            this.mblnMandatory = true
            this.mintLength = 100
            this.mintColumnWidth = 200
        }

        this.addField(objEntityField4)


        // First field of the category link triple. With S_Device_Categories and Category it holds
        // the key of a category: for example, user u, device d and id 5 select the category whose
        // S_User, S_Device and ID are u, d and 5. All three fields are flagged not mandatory.
        val objEntityField4a = ClsEntityField()
        with(objEntityField4a) {
            mstrName = "S_User_Categories"
            mstrPhysicalName = "S_ID_USER_CATEGORIES"
            this.mstrCaption = ""
            this.mblnMandatory = false
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField4a)

        val objEntityField4b = ClsEntityField()
        with(objEntityField4b) {
            mstrName = "S_Device_Categories"
            mstrPhysicalName = "S_ID_DEVICE_CATEGORIES"
            this.mstrCaption = ""
            this.mblnMandatory = false
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField4b)



        // Category id part of the link. It reuses the N_ID_CATEGORY column name that ClsCategory
        // gives its own ID key field.
        val objEntityField5 = ClsEntityField()
        with(objEntityField5) {
            mstrName = "Category"
            mstrPhysicalName = "N_ID_CATEGORY"
            this.mstrCaption = Translator.translate("Category")
            this.mblnMandatory = false
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField5)


        // TargetStock, CurrentStock and F_Quantity share length 14 and a 100-wide column, and all
        // three are flagged not mandatory.
        val objEntityField5a = ClsEntityField()
        with(objEntityField5a) {
            mstrName = "TargetStock"
            mstrPhysicalName = "F_TARGET_STOCK"
            this.mstrCaption = Translator.translate("Target Stock")
            this.mblnMandatory = false
            this.mintLength = 14
            this.mintColumnWidth = 100
        }

        this.addField(objEntityField5a)


        val objEntityField5b = ClsEntityField()
        with(objEntityField5b) {
            mstrName = "CurrentStock"
            mstrPhysicalName = "F_CURRENT_STOCK"
            this.mstrCaption = Translator.translate("Current Stock")
            this.mblnMandatory = false
            this.mintLength = 14
            this.mintColumnWidth = 100
        }

        this.addField(objEntityField5b)


        val objEntityField5c = ClsEntityField()
        with(objEntityField5c) {
            mstrName = "F_Quantity"
            mstrPhysicalName = "F_QUANTITY"
            this.mstrCaption = Translator.translate("Quantity")
            this.mblnMandatory = false
            this.mintLength = 14
            this.mintColumnWidth = 100
        }

        this.addField(objEntityField5c)


        // Unit link triple, mirroring the category one. In defineRelations, S_User_Units,
        // S_Device_Units and Unit are matched against the names S_User, S_Device and ID of the
        // relation named Unit.
        val objEntityField5d = ClsEntityField()
        with(objEntityField5d) {
            mstrName = "S_User_Units"
            mstrPhysicalName = "S_ID_USER_UNITS"
            this.mstrCaption = ""
            this.mblnMandatory = false
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField5d)

        val objEntityField5e = ClsEntityField()
        with(objEntityField5e) {
            mstrName = "S_Device_Units"
            mstrPhysicalName = "S_ID_DEVICE_UNITS"
            this.mstrCaption = ""
            this.mblnMandatory = false
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField5e)


        val objEntityField6 = ClsEntityField()
        with(objEntityField6) {
            mstrName = "Unit"
            mstrPhysicalName = "N_ID_UNIT"
            this.mstrCaption = Translator.translate("Unit")
            this.mblnMandatory = false
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField6)


        // Notes has a translated caption but length and column width 0, like the key fields.
        val objEntityField7 = ClsEntityField()
        with(objEntityField7) {
            mstrName = "Notes"
            mstrPhysicalName = "S_NOTES"
            this.mstrCaption = Translator.translate("Notes")
            this.mblnMandatory = false
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField7)


            val objEntityField7a = ClsEntityField()
            with(objEntityField7a) {
                mstrName = "S_Image"
                mstrPhysicalName = "S_IMAGE"
                this.mstrCaption = Translator.translate("Image")
                this.mblnMandatory = false
                this.mintLength = 100
                this.mintColumnWidth = 200
            }

            this.addField(objEntityField7a)

            // These bookkeeping columns repeat those of ClsCategory in logical names, physical
            // names and mandatory flags.
            val objEntityField7b = ClsEntityField()
            with(objEntityField7b) {
                mstrName = "D_Insert"
                mstrPhysicalName = "D_INSERT"
                this.mstrCaption = Translator.translate("")
                this.mblnMandatory = true
                this.mintLength = 0
                this.mintColumnWidth = 0
            }

            this.addField(objEntityField7b)


            val objEntityField8 = ClsEntityField()
            with(objEntityField8) {
                mstrName = "D_Timestamp"
                mstrPhysicalName = "D_TIMESTAMP"
                this.mstrCaption = Translator.translate("")
                this.mblnMandatory = true
                this.mintLength = 0
                this.mintColumnWidth = 0
            }

            this.addField(objEntityField8)


            val objEntityField9 = ClsEntityField()
            with(objEntityField9) {
                mstrName = "S_UserUpdate"
                mstrPhysicalName = "S_ID_USER_UPDATE"
                this.mstrCaption = Translator.translate("")
                this.mblnMandatory = false
                this.mintLength = 0
                this.mintColumnWidth = 0
            }

            this.addField(objEntityField9)


            val objEntityField10 = ClsEntityField()
            with(objEntityField10) {
                mstrName = "B_UpdatedFromServer"
                mstrPhysicalName = "B_UPDATED_FROM_SERVER"
                this.mstrCaption = Translator.translate("")
                this.mblnMandatory = true
                this.mintLength = 0
                this.mintColumnWidth = 0
            }

            this.addField(objEntityField10)

        }



    /**
     * Builds one relation per linked entity and adds it to relations under the same name passed to
     * its ClsEntityRelation. Each addCondition pairs a local field, fetched by logical name, with
     * the string name it is matched against.
     */
    private fun defineRelations() {
        // Together the three conditions cover the full category key: device, user and id.
        var objEntityRelation = ClsEntityRelation(this,"Category")
        with(objEntityRelation) {
            this.addCondition(fields.get("S_Device_Categories"), "S_Device")
            this.addCondition(fields.get("S_User_Categories"), "S_User")
            this.addCondition(fields.get("Category"), "ID")
        }

        this.relations.add("Category", objEntityRelation)

        // Reassigning the variable leaves the Category relation in place, since it was already
        // added to relations.
        objEntityRelation = ClsEntityRelation(this,"Unit")
        with(objEntityRelation) {
            this.addCondition(fields.get("S_Device_Units"), "S_Device")
            this.addCondition(fields.get("S_User_Units"), "S_User")
            this.addCondition(fields.get("Unit"), "ID")
        }

        this.relations.add("Unit", objEntityRelation)
    }


    companion object {

    }
}
