/*
 * Passes image-search settings between the DTOs and remote scripts through httpDispatcher.
 * retrieveFormData runs the retrieval script, then copies three of its outputs into outDTO extras
 * under the same names. saveSettings copies two inpDTO extras into the dispatcher inputs, then
 * runs the save script.
 */
package com.solbeVex.psl.businessLogic.functions

import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import org.belleVio.functions.ClsBasicFunction

//=============================================================================
class ClsImageSearchFunction : ClsBasicFunction() {

    //-------------------------------------------------------------------------
    fun retrieveFormData() {
        // The script must run first, because the values read below come from its output.
        this.httpDispatcher.execute("retrieve-search-image-info.php")
        val cltSearchEngines=this.httpDispatcher.getOutputMap("cltSearchEngines")
        this.outDTO.setExtraValue("cltSearchEngines", cltSearchEngines)
        val strActiveEngine=this.httpDispatcher.getString("strActiveEngine")
        this.outDTO.setExtraValue("strActiveEngine", strActiveEngine)
        val intActiveAccount=this.httpDispatcher.getInt("intActiveAccount")
        this.outDTO.setExtraValue("intActiveAccount", intActiveAccount)
    }

    //-------------------------------------------------------------------------
    fun saveSettings() {
        var strActiveEngine = this.inpDTO.getExtraString("strActiveEngine")
        this.httpDispatcher.addInput("strActiveEngine", strActiveEngine)
        var intActiveAccount = this.inpDTO.getExtraInt("intActiveAccount")
        this.httpDispatcher.addInput("intActiveAccount", intActiveAccount)
        // Both inputs are added before execute, so they are sent with this call.
        this.httpDispatcher.execute("save-search-image-info.php")
    }

    companion object
    private val concreteTaskReceptor = ClsConcreteTaskReceptor.getObjInstance()
}
