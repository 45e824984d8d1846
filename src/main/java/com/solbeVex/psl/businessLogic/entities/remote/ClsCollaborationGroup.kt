/*
 * Describes the remote collaboration group table, captioned "Shopping Groups", with three columns.
 * Each column has a logical name as well as a physical one. The key's logical name "ID" is the
 * name that ClsDevice's CollaborationGroup relation pairs its group field with.
 */
package com.solbeVex.psl.businessLogic.entities.remote

import app.core.i18n.Translator

import org.belleVio.database.entities.ClsEntity
import org.belleVio.database.entities.ClsEntityField

class ClsCollaborationGroup : ClsEntity() {
    init {
        this.caption = Translator.translate("Shopping Groups")
        this.physicalName = taskReceptor.objRemoteDatabase.getStrOwner() + "COLABORATION_GROUPS"
        createFields()
    }

    private fun createFields() {
        var field: ClsEntityField

        field = ClsEntityField()
        field.mstrName = "ID"
        field.mstrPhysicalName = "S_ID_COLABORATION_GROUP"
        field.mstrCaption = ""
        field.setMblnPrimaryKey(true)
        field.mintLength = 0
        field.mintColumnWidth = 0
        addField(field)

        field = ClsEntityField()
        field.mstrName = "Description"
        field.mstrPhysicalName = "S_TITLE"
        field.mstrCaption = Translator.translate("Title")
        field.setMblnMandatory(true)
        field.mintLength = 100
        field.mintColumnWidth = 200
        addField(field)

        field = ClsEntityField()
        field.mstrName = "S_Password"
        field.mstrPhysicalName = "S_PASSWORD"
        field.mstrCaption = Translator.translate("")
        // The password is the only non-key column here that is optional, so a group row may be
        // stored without one.
        field.setMblnMandatory(false)
        field.mintLength = 0
        field.mintColumnWidth = 0
        addField(field)
    }

    companion object
}
