package com.solbeVex.psl.businessLogic

import app.collection.StringKeyMap
import app.common.localization.LocalizationManager
import app.report.resources.RestitutionManager
import org.belleVio.functions.ClsBasicFunction
import web.form.ItemSequence
import web.form.OptionList

/**
 * Exchanges the local data with files and with the server's initial data packs. Called by name
 * ("ClsDataExchange") through the dispatcher: the image finder (ImageFinder) and the initial data
 * pack import (InitialDataPackImporter) read the languages and the elements here, and the finder
 * saves the images it found.
 */
//=============================================================================
class ClsDataExchange : ClsBasicFunction() {

    //-------------------------------------------------------------------------
    /**
     * The languages the application ships, in which the initial data packs and their images are
     * offered: "objAvailableLanguages", each option's value the language code, its label the name.
     */
    fun readLanguages() {
        val objLanguages = OptionList()
        for (objLanguage in LocalizationManager.getInstance().getLanguages().values) {
            objLanguages.addItem(objLanguage.code, objLanguage.name)
        }
        outDTO.setExtraValue("objAvailableLanguages", objLanguages)
    }

    //-------------------------------------------------------------------------
    /**
     * The categories, stores and items of the current privacy mode ("tblCategories", "tblStores",
     * "tblItems"): with blnWithoutImages those without an image, else those with one. Each row:
     * strUser, strDevice, intId, strDescription.
     */
    fun retrieveElements() {
        val blnWithoutImages = inpDTO.getExtraBoolean("blnWithoutImages")
        outDTO.setExtraValue("tblCategories", tblReadElements("CATEGORIES", "N_ID_CATEGORY", "S_DES_CATEGORY", blnWithoutImages))
        outDTO.setExtraValue("tblStores", tblReadElements("STORES", "N_ID_STORE", "S_DES_STORE", blnWithoutImages))
        outDTO.setExtraValue("tblItems", tblReadElements("ITEMS", "N_ID_ITEM", "S_DES_ITEM", blnWithoutImages))
    }

    //-------------------------------------------------------------------------
    private fun tblReadElements(pStrTable: String, pStrIdField: String, pStrDescriptionField: String,
                                pBlnWithoutImages: Boolean): ItemSequence {
        val objRrm = RestitutionManager()
        val receptor = ClsConcreteTaskReceptor.getObjInstance()
        var strSql = "SELECT S_ID_USER, S_ID_DEVICE, $pStrIdField, $pStrDescriptionField FROM $pStrTable" +
                receptor.strPrivacyCondition(pStrTable, " WHERE ")
        strSql += if (pBlnWithoutImages) " AND (S_IMAGE IS NULL OR S_IMAGE = '')" else " AND S_IMAGE IS NOT NULL AND S_IMAGE <> ''"
        // The predefined store (id 0) is not one of the user's elements.
        if (pStrTable == "STORES") strSql += " AND N_ID_STORE <> 0"
        strSql += " ORDER BY $pStrDescriptionField"

        val orsElements = database.rcsExecuteQuery(database.objGetPreparedQuery(strSql), objRrm)
        val tblElements = ItemSequence()
        while (orsElements.blnNext()) {
            val cltRow = StringKeyMap<Any>()
            cltRow.add("strUser", orsElements.strGet("S_ID_USER"))
            cltRow.add("strDevice", orsElements.strGet("S_ID_DEVICE"))
            cltRow.add("intId", orsElements.intGet(pStrIdField))
            cltRow.add("strDescription", orsElements.strGet(pStrDescriptionField))
            tblElements.add(cltRow)
        }
        objRrm.dispose()
        return tblElements
    }

    //-------------------------------------------------------------------------
    /**
     * The elements the image finder found an image for ("tblCategoriesToUpdate",
     * "tblStoresToUpdate", "tblItemsToUpdate", rows as retrieveElements gives them): each gets the
     * image it was saved under, its description and ".png".
     */
    fun saveNewImages() {
        database.beginTransaction()
        saveImages(inpDTO.getExtraObject("tblCategoriesToUpdate") as ItemSequence, "CATEGORIES", "N_ID_CATEGORY")
        saveImages(inpDTO.getExtraObject("tblStoresToUpdate") as ItemSequence, "STORES", "N_ID_STORE")
        saveImages(inpDTO.getExtraObject("tblItemsToUpdate") as ItemSequence, "ITEMS", "N_ID_ITEM")
        database.commitTransaction()
    }

    //-------------------------------------------------------------------------
    private fun saveImages(pTblElements: ItemSequence, pStrTable: String, pStrIdField: String) {
        val strSql = "UPDATE $pStrTable SET S_IMAGE = :S_IMAGE" +
                " WHERE S_ID_USER = :S_ID_USER AND S_ID_DEVICE = :S_ID_DEVICE AND $pStrIdField = :N_ID"
        for (intI in 0 until pTblElements.size()) {
            val cltRow = pTblElements.get(intI)
            val prsUpdate = database.objGetPreparedUpdate(strSql)
            prsUpdate.setString("S_IMAGE", cltRow.strGet("strDescription") + ".png")
            prsUpdate.setString("S_ID_USER", cltRow.strGet("strUser"))
            prsUpdate.setString("S_ID_DEVICE", cltRow.strGet("strDevice"))
            prsUpdate.setInt("N_ID", cltRow.intGet("intId"))
            database.executeUpdate(prsUpdate, true)
        }
    }
}
