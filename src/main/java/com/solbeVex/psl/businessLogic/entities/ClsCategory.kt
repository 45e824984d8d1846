/*
 * Describes the CATEGORIES table to the entity framework. On construction it sets a translated
 * caption and a physical name prefixed with Globals.strOwner, then registers one ClsEntityField
 * per column through addField. Each field pairs a logical name, used by code and relations, with a
 * physical column name. It also sets key, mandatory, length and column-width flags. Rows are
 * identified by the three-part key S_User, S_Device and ID.
 */
package com.solbeVex.psl.businessLogic.entities

import app.core.i18n.Translator

import org.belleVio.database.entities.ClsEntity
import org.belleVio.database.entities.ClsEntityField

class ClsCategory : ClsEntity() {
    /**
     * Runs after the ClsEntity constructor, so caption, physicalName and addField act on a fully
     * built base entity. defineFields is called here, so every new instance gets its columns.
     */
    init {
        this.caption = Translator.translate("Categories")
        this.physicalName = Globals.strOwner + "CATEGORIES"
        defineFields()
    }


    private fun defineFields() {



        // User part of the composite key. ClsItem links to a category with its own
        // S_User_Categories, S_Device_Categories and Category fields, which its relation matches
        // against S_User, S_Device and ID here.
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

        val objEntityField3 = ClsEntityField()
        with(objEntityField3) {
            mstrName = "ID"
            mstrPhysicalName = "N_ID_CATEGORY"
            this.mstrCaption = ""
            this.mblnPrimaryKey = true
            this.mintLength = 0
            this.mintColumnWidth = 0
        }

        this.addField(objEntityField3)

        // The first column with a translated caption. It is flagged mandatory, holds up to 100
        // characters and is shown 200 wide, while the key fields above keep length and width at 0.
        val objEntityField4 = ClsEntityField()
        with(objEntityField4) {
            mstrName = "Description"
            mstrPhysicalName = "S_DES_CATEGORY"
            this.mstrCaption = Translator.translate("Description")
            this.mblnMandatory = true
            this.mintLength = 100
            this.mintColumnWidth = 200
        }

        this.addField(objEntityField4)

            val objEntityField4a = ClsEntityField()
            with(objEntityField4a) {
                mstrName = "S_Image"
                mstrPhysicalName = "S_IMAGE"
                this.mstrCaption = Translator.translate("Image")
                this.mblnMandatory = false
                this.mintLength = 100
                this.mintColumnWidth = 200
            }

            this.addField(objEntityField4a)


            // Bookkeeping columns follow: insert and change timestamps, the updating user and a
            // server-update flag. Of these four, only S_UserUpdate is flagged not mandatory.
            val objEntityField4b = ClsEntityField()
            with(objEntityField4b) {
                mstrName = "D_Insert"
                mstrPhysicalName = "D_INSERT"
                this.mstrCaption = Translator.translate("")
                this.mblnMandatory = true
                this.mintLength = 0
                this.mintColumnWidth = 0
            }

            this.addField(objEntityField4b)


            val objEntityField5 = ClsEntityField()
            with(objEntityField5) {
                mstrName = "D_Timestamp"
                mstrPhysicalName = "D_TIMESTAMP"
                this.mstrCaption = Translator.translate("")
                this.mblnMandatory = true
                this.mintLength = 0
                this.mintColumnWidth = 0
            }

            this.addField(objEntityField5)


            val objEntityField6 = ClsEntityField()
            with(objEntityField6) {
                mstrName = "S_UserUpdate"
                mstrPhysicalName = "S_ID_USER_UPDATE"
                this.mstrCaption = Translator.translate("")
                this.mblnMandatory = false
                this.mintLength = 0
                this.mintColumnWidth = 0
            }

            this.addField(objEntityField6)


            val objEntityField7 = ClsEntityField()
            with(objEntityField7) {
                mstrName = "B_UpdatedFromServer"
                mstrPhysicalName = "B_UPDATED_FROM_SERVER"
                this.mstrCaption = Translator.translate("")
                this.mblnMandatory = true
                this.mintLength = 0
                this.mintColumnWidth = 0
            }

            this.addField(objEntityField7)

        }

    companion object {

    }

}
