/*
 * Abstract base that gives function subclasses shared handles to the current task's input and
 * output, the overridable settings, local and remote databases, the entity manager and the HTTP
 * dispatcher. init fills them, so until it runs every field is null.
 */
package org.belleVio.functions;

import app.remote.RemoteCall;
import web.form.PageContext;
import web.form.ParamReader;

import org.belleVio.ClsOverridableSettings;
import org.belleVio.ClsTaskReceptor;
import org.belleVio.database.ClsDatabase;
import org.belleVio.database.ClsLocalDatabase;
import org.belleVio.database.ClsRemoteDatabase;
import org.belleVio.database.entities.ClsEntityManager;

public abstract class ClsBasicFunction {

    protected ClsTaskReceptor taskReceptor;
    protected ClsOverridableSettings overridableSettings;
    protected ParamReader inpDTO;
    protected PageContext outDTO;
    protected ClsDatabase database;
    protected ClsRemoteDatabase remoteDatabase;
    protected ClsEntityManager entityManager;
    protected RemoteCall httpDispatcher;

    public void init() {
        // Assigned first because the input, output, remote database and dispatcher below are all
        // read from this receptor.
        this.taskReceptor = ClsTaskReceptor.getObjInstance();
        this.overridableSettings = ClsOverridableSettings.getObjInstance();
        this.inpDTO = this.taskReceptor.getObjInpDTO();
        this.outDTO = this.taskReceptor.getObjOutDTO();
        this.database = ClsLocalDatabase.getObjInstance();
        this.remoteDatabase = this.taskReceptor.getObjRemoteDatabase();
        this.entityManager = ClsEntityManager.getObjInstance();
        this.httpDispatcher = this.taskReceptor.getObjHttpDispatcher();
    }
}
