/*
 * Carries data for one action callback: an action id that defaults to -1, a consumed flag and an
 * optional payload.
 */
package org.torsaNix.actionmenu;

    public class ActionEvent
    {
        private int actionId = -1;
        private boolean consumed = false;
        private Object payload = null;

        public void setActionId(int id)
        {
            this.actionId = id;
        }

        public void setPayload(Object payload)
        {
            this.payload = payload;
        }
    }
