package com.solbeVex.psl.businessLogic

import org.belleVio.database.entities.ClsEntityManager

/**
 * Concrete entity manager: registers every entity of the application under the name the
 * functions look it up by.
 */
class ClsCEM : ClsEntityManager() {
    /**
     * The first argument is the name that objGetEntity is called with, such as "Category" and
     * "Unit". The class is given as a full name string, so a renamed or moved entity class must be
     * changed here too.
     */
    init {
        registerEntity("Unit", "com.solbeVex.psl.businessLogic.entities.ClsUnit")
        registerEntity("Category", "com.solbeVex.psl.businessLogic.entities.ClsCategory")
        registerEntity("Store", "com.solbeVex.psl.businessLogic.entities.ClsStore")
        registerEntity("Item", "com.solbeVex.psl.businessLogic.entities.ClsItem")
        registerEntity("StoreItem", "com.solbeVex.psl.businessLogic.entities.ClsStoreItem")
        registerEntity("Price", "com.solbeVex.psl.businessLogic.entities.ClsPrice")
        // This name and its class differ: ShoppingGroupUser is a ClsExternalUser.
        registerEntity("ShoppingGroupUser", "com.solbeVex.psl.businessLogic.entities.ClsExternalUser")
        registerEntity("Account", "com.solbeVex.psl.businessLogic.entities.remote.ClsAccount")
        registerEntity("Device", "com.solbeVex.psl.businessLogic.entities.remote.ClsDevice")
        registerEntity("CollaborationGroup", "com.solbeVex.psl.businessLogic.entities.remote.ClsCollaborationGroup")
    }

    companion object {
        /** The entity manager of the current thread, which the receptor creates as a ClsCEM. */
        fun getObjInstance(): ClsCEM {
            // The cast fails when the thread's entity manager is not a ClsCEM.
            return ClsEntityManager.getObjInstance() as ClsCEM
        }
    }
}
