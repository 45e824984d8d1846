/*
 * Describes the remote devices table and its link to collaboration groups. The constructor sets
 * the caption and the owner-prefixed table name. It then calls createFields before
 * createRelations, and that order is required: createRelations looks up
 * fields["S_CollaborationGroup"], which exists only after createFields has added it. Each field
 * has a logical name, and the relation refers to fields by that name. Two key fields together
 * identify a device row.
 */
package com.solbeVex.psl.businessLogic.entities.remote

import app.core.i18n.Translator

import org.belleVio.database.entities.ClsEntity
import org.belleVio.database.entities.ClsEntityField
import org.belleVio.database.entities.ClsEntityRelation

class ClsDevice : ClsEntity() {
    init {
        this.caption = Translator.translate("Devices")
        this.physicalName = taskReceptor.objRemoteDatabase.getStrOwner() + "DEVICES"
        createFields()
        createRelations()
    }

    private fun createFields() {
        var field: ClsEntityField

        field = ClsEntityField()
        field.mstrName = "S_User"
        field.mstrPhysicalName = "S_ID_USER"
        field.mstrCaption = ""
        // S_ID_USER and S_ID_DEVICE are both flagged as keys. A row is therefore identified by the
        // pair, so the same device ID can appear once under each user.
        field.setMblnPrimaryKey(true)
        field.mintLength = 0
        field.mintColumnWidth = 0
        addField(field)

        field = ClsEntityField()
        field.mstrName = "ID"
        field.mstrPhysicalName = "S_ID_DEVICE"
        field.mstrCaption = ""
        field.setMblnPrimaryKey(true)
        field.mintLength = 0
        field.mintColumnWidth = 0
        addField(field)

        field = ClsEntityField()
        field.mstrName = "Description"
        field.mstrPhysicalName = "S_DEVICE_NAME"
        field.mstrCaption = Translator.translate("Name")
        field.setMblnMandatory(true)
        field.mintLength = 100
        field.mintColumnWidth = 200
        addField(field)

        field = ClsEntityField()
        field.mstrName = "S_CollaborationGroup"

		// This column holds the group the device belongs to. It is optional, so a device with no
		// group leaves it empty.
		field.mstrPhysicalName = "S_ID_COLABORATION_GROUP"
        field.mstrCaption = Translator.translate("")
        field.setMblnMandatory(false)
        field.mintLength = 0
        field.mintColumnWidth = 0
        addField(field)

        field = ClsEntityField()
        field.mstrName = "D_LastPrivateSync"

		// The private and public sync timestamps are kept as separate optional columns.
		field.mstrPhysicalName = "D_LAST_PRIVATE_SYNC"
        field.mstrCaption = Translator.translate("")
        field.setMblnMandatory(false)
        field.mintLength = 0
        field.mintColumnWidth = 0
        addField(field)

        field = ClsEntityField()
        field.mstrName = "D_LastPublicSync"

		field.mstrPhysicalName = "D_LAST_PUBLIC_SYNC"
        field.mstrCaption = Translator.translate("")
        field.setMblnMandatory(false)
        field.mintLength = 0
        field.mintColumnWidth = 0
        addField(field)

        field = ClsEntityField()
        field.mstrName = "B_Inactive"

		// B_INACTIVE is the only mandatory column besides the name.
		field.mstrPhysicalName = "B_INACTIVE"
        field.mstrCaption = Translator.translate("")
        field.setMblnMandatory(true)
        field.mintLength = 0
        field.mintColumnWidth = 0
        addField(field)
    }

    private fun createRelations() {
        var relation: ClsEntityRelation

        relation = ClsEntityRelation(this, "CollaborationGroup")
        // The field is found by its logical name and paired with "ID", the logical name of the key
        // field in ClsCollaborationGroup.
        relation.addCondition(fields["S_CollaborationGroup"], "ID")
        // The relation is registered under the same name that was passed to its constructor.
        relations.add("CollaborationGroup", relation)
    }

    companion object
}
