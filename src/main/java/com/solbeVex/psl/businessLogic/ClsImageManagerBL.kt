package com.solbeVex.psl.businessLogic

import lib.entity.image.naming.NameFormatter
import org.belleVio.database.ClsUpdateMaker
import org.belleVio.database.entities.ClsEntityManager

/**
 * Image names of the elements that carry an image (categories, items, stores).
 */
object ClsImageManagerBL {

    /**
     * An element added with a new image comes with the placeholder "NEW_IMAGE" in hdnStrImage,
     * since its id did not exist yet. Once inserted, its image gets its final name, built from the
     * prefix and suffix sent by the form and the new id; the row is updated and the name is sent
     * back in hdnStrImage so the client stores the picture under it.
     */
    fun onEndInsert(pStrEntityName: String, pStrIdFieldName: String) {
        val receptor = ClsConcreteTaskReceptor.getObjInstance()
        val cltControls = receptor.objInpDTO.formData
        // Any other value, whether an existing image name or none, leaves the row and hdnStrImage
        // as they are.
        if (cltControls.strGet("hdnStrImage") != "NEW_IMAGE") return

        val objElement = ClsElementIdentifierBL()
        objElement.setFromControls("hdnUser", "hdnDevice", "hdnId")
        objElement.setFieldNames("S_ID_USER", "S_ID_DEVICE", pStrIdFieldName)
        // The final name is built from the form's prefix, the element's id and the form's suffix,
        // so it can only be made once the insert has given the element its id.
        val strImageName = NameFormatter.strNewName(cltControls.strGet("hdnStrPrefixImageName"), objElement.intId, cltControls.strGet("hdnStrSuffixImageName"))

        val objEntity = ClsEntityManager.getObjInstance().objGetEntity(pStrEntityName)
        val objUpdateMaker = ClsUpdateMaker()
        objUpdateMaker.addField(objEntity.objGetField("S_Image").mstrPhysicalName, strImageName)
        // The row is found by user, device and id, the three key fields set above.
        val objUpdate = objUpdateMaker.objGetUpdate(objEntity.strPhysicalName, objElement.strGetWhereExpression())
        // The values of the where expression are bound on the statement before it runs.
        objElement.setPreparedStatement(objUpdate)
        receptor.objDatabase.executeUpdate(objUpdate, true)

        receptor.objOutDTO.setFormValue("hdnStrImage", strImageName)
    }
}
