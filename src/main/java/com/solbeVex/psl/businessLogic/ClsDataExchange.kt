package com.solbeVex.psl.businessLogic

import app.android.AppHolder
import app.collection.StringKeyMap
import app.common.io.FileDownloader
import app.common.localization.LocalizationManager
import app.report.resources.RestitutionManager
import app.report.util.time.TimeUtil
import app.xml.mapping.XmlMapSerializer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import org.belleVio.database.ClsUpdateMaker
import org.belleVio.functions.ClsBasicFunction
import web.form.ItemSequence
import web.form.OptionList

/**
 * Exchanges the local data with files and with the server's initial data packs. Called by name
 * ("ClsDataExchange") through the dispatcher: the image finder (ImageFinder) and the initial data
 * pack import (InitialDataPackImporter) read the languages and the elements here, and the finder
 * saves the images it found. The Import / Export form writes and reads the backup file here and
 * deletes all the data; the initial data pack import replaces the data with a pack.
 *
 * A data file (a backup, or the server's pack "initial_data_packs/<language>.dat") is a map written
 * by XmlMapSerializer: "cltHeader" (strSource, datCreationDate) and "cltTables", one map of rows a
 * table, each row its column values.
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
        // The options follow the order that the language map gives.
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
        // Table and column names are joined into the SQL as they stand. Only the fixed calls in
        // retrieveElements supply them. The clauses added next start with AND, so the privacy
        // condition must give the WHERE clause.
        var strSql = "SELECT S_ID_USER, S_ID_DEVICE, $pStrIdField, $pStrDescriptionField FROM $pStrTable" +
                receptor.strPrivacyCondition(pStrTable, " WHERE ")
        // An empty S_IMAGE counts as no image, the same as NULL.
        strSql += if (pBlnWithoutImages) " AND (S_IMAGE IS NULL OR S_IMAGE = '')" else " AND S_IMAGE IS NOT NULL AND S_IMAGE <> ''"
        // The predefined store (id 0) is not one of the user's elements.
        if (pStrTable == "STORES") strSql += " AND N_ID_STORE <> 0"
        strSql += " ORDER BY $pStrDescriptionField"

        // The recordset is handed to objRrm and given back by its dispose below.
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
        // All three tables are updated in one transaction, committed only after the last row.
        database.beginTransaction()
        saveImages(inpDTO.getExtraObject("tblCategoriesToUpdate") as ItemSequence, "CATEGORIES", "N_ID_CATEGORY")
        saveImages(inpDTO.getExtraObject("tblStoresToUpdate") as ItemSequence, "STORES", "N_ID_STORE")
        saveImages(inpDTO.getExtraObject("tblItemsToUpdate") as ItemSequence, "ITEMS", "N_ID_ITEM")
        database.commitTransaction()
    }

    //-------------------------------------------------------------------------
    private fun saveImages(pTblElements: ItemSequence, pStrTable: String, pStrIdField: String) {
        // Rows are matched by user, device and id together, the key that retrieveElements gives.
        val strSql = "UPDATE $pStrTable SET S_IMAGE = :S_IMAGE" +
                " WHERE S_ID_USER = :S_ID_USER AND S_ID_DEVICE = :S_ID_DEVICE AND $pStrIdField = :N_ID"
        for (intI in 0 until pTblElements.size()) {
            val cltRow = pTblElements.get(intI)
            val prsUpdate = database.objGetPreparedUpdate(strSql)
            // The image name is the description plus ".png": "Milk" gives "Milk.png".
            prsUpdate.setString("S_IMAGE", cltRow.strGet("strDescription") + ".png")
            prsUpdate.setString("S_ID_USER", cltRow.strGet("strUser"))
            prsUpdate.setString("S_ID_DEVICE", cltRow.strGet("strDevice"))
            prsUpdate.setInt("N_ID", cltRow.intGet("intId"))
            database.executeUpdate(prsUpdate, true)
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Writes every row of the data tables, less the predefined ones (id 0), to the file strFile.
     */
    fun export() {
        val objRrm = RestitutionManager()
        val cltHeader = StringKeyMap<Any>()
        cltHeader.add("strSource", inpDTO.getExtraString("strSource"))
        // The device's current time becomes the creation date of the file.
        cltHeader.add("datCreationDate", TimeUtil.now())

        val cltTables = StringKeyMap<Any>()
        // TABLES is a linked map, so the tables are written parents first.
        for ((strTable, strIdField) in TABLES) {
            var strSql = "SELECT * FROM $strTable"
            // Predefined rows (id 0) are left out. STORES_ITEMS has no id and is written whole.
            if (strIdField != null) strSql += " WHERE $strIdField > 0"
            val orsRows = database.rcsExecuteQuery(database.objGetPreparedQuery(strSql), objRrm)
            val cltRows = StringKeyMap<Any>()
            while (orsRows.blnNext()) {
                val cltRow = StringKeyMap<Any>()
                for (intI in 0 until orsRows.intColumnCount()) {
                    // Columns are kept by name, so insertRows can match them with the target
                    // table.
                    cltRow.add(orsRows.strColumnName(intI), orsRows.objGet(intI))
                }
                // Rows are keyed "0", "1", ... in reading order, because the map needs one key per
                // row.
                cltRows.add(cltRows.size.toString(), cltRow)
            }
            cltTables.add(strTable, cltRows)
        }

        val cltContent = StringKeyMap<Any>()
        cltContent.add("cltHeader", cltHeader)
        cltContent.add("cltTables", cltTables)
        // The stream is closed even when writing fails. An existing file is overwritten.
        val objStream = FileOutputStream(inpDTO.getExtraString("strFile"))
        try {
            XmlMapSerializer().write(cltContent, objStream)
        } finally {
            objStream.close()
        }
        objRrm.dispose()
    }

    //-------------------------------------------------------------------------
    /**
     * The source and creation date of the file strFile ("strSource", "datCreationDate").
     */
    fun readHeader() {
        // The whole file is read just to get its header.
        val cltHeader = cltReadFile(File(inpDTO.getExtraString("strFile"))).get("cltHeader") as StringKeyMap<*>
        outDTO.setExtraValue("strSource", cltHeader.get("strSource"))
        outDTO.setExtraValue("datCreationDate", cltHeader.get("datCreationDate"))
    }

    //-------------------------------------------------------------------------
    fun importFile() {
        replaceData(cltReadFile(File(inpDTO.getExtraString("strFile"))))
    }

    //-------------------------------------------------------------------------
    /**
     * Replaces the data with the server's pack of the language strFileName.
     */
    fun importFromCloud() {
        // strFileName is the language code, so "en" gives "en.dat".
        val strName = inpDTO.getExtraString("strFileName") + ".dat"
        val filPack = File(AppHolder.getApplication().cacheDir, strName)
        // Nothing is inserted between the server URL and the path, so the session URL must end in
        // "/".
        val strUrl = inpDTO.getSessionString("strApplicationServerFullUrl") + "initial_data_packs/" + strName
        FileDownloader.download(URL(strUrl), filPack)
        replaceData(cltReadFile(filPack))
        // Reached only when the import succeeds. A failure leaves the pack in the cache folder.
        filPack.delete()
    }

    //-------------------------------------------------------------------------
    /**
     * Deletes the private or the public data (strInformationToDelete), keeping the deletion log so
     * that the next synchronization deletes them in the cloud too ("cltImageReorganization",
     * "blnActiveStoreFound").
     */
    fun deleteAllData() {
        val objRrm = RestitutionManager()
        val receptor = ClsConcreteTaskReceptor.getObjInstance()
        // Any value other than "PUBLIC" deletes the private data.
        val ienType = if (inpDTO.getExtraString("strInformationToDelete") == "PUBLIC")
            ClsSynchronization.EnmLocalDataDeletionType.PUBLIC
        else
            ClsSynchronization.EnmLocalDataDeletionType.PRIVATE

        // The constraints are handed to objRrm, so its dispose at the end, after the commit, gives
        // them back.
        receptor.disableForeignKeyConstraints(objRrm)
        database.beginTransaction()
        val synchronization = ClsSynchronization()
        synchronization.eraseLocalData(ienType, true)
        database.commitTransaction()

        // These write the outputs cltImageReorganization and blnActiveStoreFound once the deletion
        // is committed.
        synchronization.setImageReorganizationOutput()
        receptor.checkActiveStoreValidity()
        objRrm.dispose()
    }

    //-------------------------------------------------------------------------
    private fun cltReadFile(pFilFile: File): StringKeyMap<Any> {
        val objStream = FileInputStream(pFilFile)
        try {
            // The stream is closed even when the file cannot be read as a map.
            return XmlMapSerializer().read(objStream)
        } finally {
            objStream.close()
        }
    }

    //-------------------------------------------------------------------------
    /**
     * All the data but the predefined rows is erased and the rows of the file take its place; the
     * last used ids are then read again from the new rows.
     */
    private fun replaceData(pCltContent: StringKeyMap<Any>) {
        val objRrm = RestitutionManager()
        // A file without cltTables fails this cast before anything is erased.
        val cltTables = pCltContent.get("cltTables") as StringKeyMap<*>

        ClsConcreteTaskReceptor.getObjInstance().disableForeignKeyConstraints(objRrm)
        database.beginTransaction()
        val synchronization = ClsSynchronization()
        // All tables are erased, except the predefined rows, before any row of the file goes in.
        synchronization.eraseLocalData(ClsSynchronization.EnmLocalDataDeletionType.ALL, false)
        // Tables go in TABLES order, parents first, whatever order the file has. A table the file
        // lacks stays empty, and keys that are not in TABLES are ignored.
        for (strTable in TABLES.keys) {
            val cltRows = cltTables.get(strTable) as StringKeyMap<*>? ?: continue
            insertRows(strTable, cltRows)
        }
        // Run after the inserts, so new ids follow the highest imported ones.
        synchronization.recalculateLastUsedIDs(true)
        database.commitTransaction()
        objRrm.dispose()
    }

    //-------------------------------------------------------------------------
    /**
     * Only the columns the table has are written: no column name comes from the file.
     */
    private fun insertRows(pStrTable: String, pCltRows: StringKeyMap<*>) {
        val objRrm = RestitutionManager()
        // WHERE 0 = 1 gives no rows, only the table's columns.
        val orsColumns = database.rcsExecuteQuery(database.objGetPreparedQuery("SELECT * FROM $pStrTable WHERE 0 = 1"), objRrm)
        val arrColumns = ArrayList<String>()
        for (intI in 0 until orsColumns.intColumnCount()) arrColumns.add(orsColumns.strColumnName(intI))

        for (objRow in pCltRows.values) {
            val cltRow = objRow as StringKeyMap<*>
            val objMaker = ClsUpdateMaker()
            for (strColumn in arrColumns) {
                // A column missing from the row is left to the table's default. A key that has no
                // column is dropped.
                if (cltRow.containsKey(strColumn)) objMaker.addField(strColumn, cltRow.get(strColumn))
            }
            database.executeUpdate(objMaker.objGetInsert(pStrTable))
        }
        objRrm.dispose()
    }

    companion object {
        /**
         * The data tables, parents first, with the key that numbers their rows (0 is a predefined
         * row, which every installation has).
         */
        private val TABLES = linkedMapOf<String, String?>(
            "EXTERNAL_USERS" to "I_ID_EXTERNAL_USER",
            "UNITS" to "N_ID_UNIT",
            "CATEGORIES" to "N_ID_CATEGORY",
            "STORES" to "N_ID_STORE",
            "ITEMS" to "N_ID_ITEM",
            "STORES_ITEMS" to null,
            "PRICES" to "N_ID_PRICE"
        )
    }
}
