package com.solbeVex.psl.businessLogic.functions

import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import org.belleVio.functions.ClsBasicFunction

//=============================================================================
class ClsImageSearchFunction : ClsBasicFunction() {

    //-------------------------------------------------------------------------
    fun retrieveFormData() {
        // The remote script must run before the values below can be read from the dispatcher.
        this.httpDispatcher.execute("retrieve-search-image-info.php")
        val cltSearchEngines=this.httpDispatcher.getCollection("cltSearchEngines")
        this.outDTO.put("cltSearchEngines", cltSearchEngines)
        val strActiveEngine=this.httpDispatcher.getString("strActiveEngine")
        this.outDTO.put("strActiveEngine", strActiveEngine)
        val intActiveAccount=this.httpDispatcher.getInt("intActiveAccount")
        this.outDTO.put("intActiveAccount", intActiveAccount)
    }

    //-------------------------------------------------------------------------
    fun saveSettings() {
        var strActiveEngine = this.inpDTO.getString("strActiveEngine")
        // Both settings must be put on the dispatcher before the save script runs, or it would
        // receive no values.
        this.httpDispatcher.putString("strActiveEngine", strActiveEngine)
        var intActiveAccount = this.inpDTO.getInt("intActiveAccount")
        this.httpDispatcher.putInt("intActiveAccount", intActiveAccount)
        this.httpDispatcher.execute("save-search-image-info.php")
    }

    companion object
    private val concreteTaskReceptor = ClsConcreteTaskReceptor.getObjInstance()
}
