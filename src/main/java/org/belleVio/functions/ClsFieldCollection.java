/*
 * String-keyed map of function fields that loads, saves or updates all of them in one call. update
 * copies column specs from the input's "cltListColumnsDTO" extra data into each field whose name
 * is a key in that map, and leaves fields without a match unchanged.
 */
package org.belleVio.functions;

import app.collection.StringKeyMap;
import web.form.ColumnSpec;
import web.form.ParamReader;

import org.belleVio.ClsTaskReceptor;

public class ClsFieldCollection extends StringKeyMap<ClsFunctionField> {

    boolean bolUpdated = false;
    protected ClsTaskReceptor taskReceptor;
    protected ParamReader inpDTO;

    public ClsFieldCollection() {
        super();

        this.taskReceptor = ClsTaskReceptor.getObjInstance();
        this.inpDTO = this.taskReceptor.getObjInpDTO();
    }

    public void load() {

        for (ClsFunctionField objField : this.values()) {
            objField.load();
        }
    }

    public void save() {
        for (ClsFunctionField objField : this.values()) {
            objField.save();
        }
    }

    public void update() {

        // update runs its pass only once, and the flag is set only after a full pass, so a return
        // for missing column data lets a later call retry.
        if (this.bolUpdated)
            return;

        if (!this.inpDTO.getExtraData().containsKey("cltListColumnsDTO"))
            return;

        StringKeyMap<ColumnSpec> cltColumnsDTO = this.inpDTO.getExtraMap("cltListColumnsDTO");

        for (ClsFunctionField objField : this.values()) {
            if (cltColumnsDTO.containsKey(objField.getStrName()))
                objField.update(cltColumnsDTO.get(objField.getStrName()));
        }

        this.bolUpdated = true;
    }
}
