/*
 * Runs a named business method on a background AsyncTask and applies its result to a form and to
 * this object's state. execute packs persistent inputs, one-shot pending inputs and the form's
 * data-enabled control values into a ParamReader, locks the form, arms a delayed progress dialog
 * and starts ExecuteTask. ExecuteTask loads the business class by reflection and calls its
 * objExecute method; handleResult then closes the wait UI and either reports a failure or stores
 * outputs, fills controls and merges session data. Last, it runs the one-shot callback. While
 * showWait is set, the executing flag blocks a second, overlapping run.
 */
package org.torsaNix.background;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.callback.Task;
import app.collection.StringKeyMap;
import app.collection.TypedMap;
import app.error.ErrorReporter;
import app.error.ServerException;
import app.holder.Holder;
import app.util.lang.NullSafe;
import app.core.lifecycle.Disposable;
import app.core.i18n.Translator;
import org.torsaNix.ItfApplicationBase;
import org.torsaNix.forms.BaseFormActivity;
import org.torsaNix.guiComponents.DataBindable;
import org.torsaNix.dialogs.Dialogs;
import web.form.PageContext;
import web.form.ParamReader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Executes business logic methods through a dispatcher class loaded by reflection,
 * running them on a background task and applying the results to the calling form.
 */
public class BusinessLogicDispatcher implements Disposable {

    public enum DispatchType {

        ACTIVEX_INSTANCE,
        HTTP,
        DIRECT,
        INHERITANCE
    }
    protected String businessClassName;
    private DispatchType mode;
    /**
     * When true, the instance created in the background is kept in dispatcher and dispatcherClass
     * and reused on later runs.
     */
    protected final boolean cacheDispatcher;
    /**
     * Extra data of the last handled result, replaced by an empty map on failure; it stays null
     * until the first result is handled, so the getters below need a finished run.
     */
    private StringKeyMap outputs;
    /**
     * Set by any background error or by an error message in the result; handleResult checks it
     * first to choose the failure path.
     */
    protected boolean failed;
    protected String errorMessage;
    private String lastStatus;
    /**
     * Set only when the result carries a URL message; hasErrors() itself reports failed, not this
     * field.
     */
    protected boolean hasErrors = false;
    /**
     * True after the last handled run ended on either failure path, false after a success.
     */
    protected boolean faulted = false;
    /**
     * One-shot values sent as extra data with the next execute and then discarded.
     */
    private StringKeyMap<Object> pendingInputs=new StringKeyMap<>();
    /**
     * True from execute until handleResult finishes; the delayed dialog also reads it to decide
     * whether to appear.
     */
    private boolean executing=false;
    private BaseFormActivity form;
    /**
     * Records whether execute locked the form's input, so finishWait unlocks only what was locked.
     */
    private boolean closeWaitOnDone;
    private ProgressDialog waitDialog;
    protected boolean showWaitDelayed=true;
    private Timer waitTimer =null;
    private boolean waitDialogShown;
    protected ClassLoader classLoader;
    private String waitMessage;
    private Task callback;
    protected Object dispatcher;
    protected Class dispatcherClass;
    /**
     * Prepended to the target class to build the class name passed to objExecute.
     */
    protected String prefix="";
    private String actionClass;
    private String actionMethod;
    /**
     * Persistent session values sent with every run and updated from each successful result's
     * session data.
     */
    protected StringKeyMap inputs =new StringKeyMap();
    protected final ItfApplicationBase appContext;
    protected boolean showWait=true;
    /**
     * Form data of the last successful result, keyed by control name.
     */
    private StringKeyMap<Object> returnData;
    /**
     * When true, the callback also runs after a failed run; otherwise only a success triggers it.
     */
    protected boolean cleanupOnFinish=false;

    /**
     * Holds the first dispatcher constructed; later constructions do not replace it.
     */
    private static BusinessLogicDispatcher instance;

    public static BusinessLogicDispatcher getInstance() {
        return instance;
    }

    public BusinessLogicDispatcher(DispatchType mode, boolean cacheDispatcher) {
        this.mode=mode;
        this.cacheDispatcher=cacheDispatcher;
        appContext = ItfApplicationBase.getInstance();
        if(instance==null){ instance=this;}
    }


    /**
     * Does nothing without a live form, and in that case input is not unlocked either.
     */
    private void finishWait() {
        if(form==null){return;}
        if(form.hasBeenDestroyed()){return;}
        dismissWaitDialog();
        if(closeWaitOnDone){
            form.unlockInput();
        }
    }


    /**
     * Writes each returned value into the form control of the same name, skipping names with no
     * control. A ServerException from the lookup stops the loop and is reported after it. The
     * first value a control rejects shows an error and returns at once, so controls set earlier
     * keep their new values and later ones are not set.
     */
    private void applyInputsToForm(BaseFormActivity context) {
        DataBindable component;
        Object value=null;
        StringKeyMap<DataBindable> list=null;
        String currentControlName = "";
        Exception exception=null;
        list=context.getComponents();

        for (Map.Entry<String, Object> entry : returnData.entrySet()){
            currentControlName=entry.getKey();
            value=entry.getValue();
            try{
                component=(DataBindable) list.get(currentControlName);
            } catch(ServerException e){
                exception=e;
                break;
            }
            if(component==null){continue;}
            if(!component.acceptsValue(value)){
                String f="The value can not be set because it has an invalid data type.";
                f+="\nControl name: "+currentControlName;
                f+="\nControl type: "+component.getClass().getName();
                if(value!=null){
                    f+="\nValue: "+value;
                    f+="\nData type: "+value.getClass().getCanonicalName();
                } else{
                    f+="\nValue: [NULL]";
                }
                Dialogs.showUnexpectedError("Invalid data type",f,context);
                return;
            } else{
                component.setDataTransferValue(value);
            }
        }

        if(exception!=null){
            String totalMessage="Control name not found.";
            totalMessage+="\nControl name: "+currentControlName;
            totalMessage+="\n"+ErrorReporter.buildCauseReport(exception);
            Dialogs.showUnexpectedError("Control not found",totalMessage,context);
        }
    }
    
    
     /**
      * Fires once after 1000 ms, so a call whose result is handled in, say, 300 ms cancels the
      * timer and never shows the dialog.
      */
     private void startWaitTimer(){
        waitTimer=new Timer();
        DelayedDialogTask dt=new DelayedDialogTask();
        waitTimer.schedule(dt,1000);
     }
     
     /**
      * Only cancels the timer; the field stays set, and showDialog is the one that nulls it after
      * the dialog appears.
      */
     private void cancelWaitTimer(){
        if(waitTimer==null){return;}
        waitTimer.cancel();
     }
     
     /**
      * Collects the values of non-null controls whose data transfer is enabled, keyed by control
      * name.
      */
     private StringKeyMap<Object> collectFormValues(BaseFormActivity form){
         
         StringKeyMap<Object> res=new StringKeyMap<>();
         for(Map.Entry<String,DataBindable> entry : form.getComponents().entrySet()){
            String controlName=entry.getKey();
            DataBindable control=entry.getValue();
            if(control==null){ continue;}
            if(!control.isDataTransferEnabled()){ continue;}
            Object obj=control.getValue();
            res.add(controlName,obj);
         }
         return res;
     }
     
     /**
      * Dismisses only a dialog that was shown and is still showing on a live form; an exception
      * while dismissing is reported through appContext, not thrown.
      */
     private void dismissWaitDialog(){
                if(!waitDialogShown){return;}
                if(!waitDialog.isShowing()){ return;}
                if(form==null){return;}
                if(form.hasBeenDestroyed()){return;}
                try{
                  waitDialog.dismiss();
                } catch(Exception e){
                    String m="Error trying to dismiss the wait dialog (silently caught)";
                    m+="\nClass: "+actionClass;
                    m+="\nMethod: "+actionMethod;
                    m+="\nWaiting message: "+waitMessage;
                    m+="\n"+ErrorReporter.buildCauseReport(e);
                    appContext.reportError("Error trying to dismiss the wait dialog (silently caught)",m);
                }
     }
     
     
     public void setCleanupOnFinish(boolean b){
         cleanupOnFinish=b;
     }
     
     public void setShowWaitDelayed(boolean flag){
         showWaitDelayed=flag;
     }

    public void setCallback(Task task) {
        this.callback = task;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void setPrefix(String pref){
        prefix=pref;
    }

    public void setBusinessClassName(String className) {
        this.businessClassName = className;
    }

    public String getString(String paramName) {
        return outputs.strGet(paramName);
    }

    public String getNullableString(String paramName) {
        return outputs.strNllGet(paramName);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * When a cached instance exists, runs the business tier's dispose method through the normal
     * execute path with no form. cleanupOnFinish is forced on so the callback runs even if that
     * call fails. The callback restores the previous setting and exits the process with -1 if the
     * call failed; otherwise it clears the cached instance, so isDisposed becomes true.
     */
    @Override
    public void dispose(){
        if(this.dispatcher!=null){
           final boolean previousCleanup=cleanupOnFinish;
           cleanupOnFinish=true;
           setCallback(new Task(){
               @Override
               public void run(){
                   cleanupOnFinish=previousCleanup;
                   if(hasErrors()){
                       System.exit(-1);
                   }
                   dispatcher=null;
                   dispatcherClass=null;
               }
           });
           this.execute("ClsDispatcherBusinessLogic", "dispose", null, Translator.translate("Disposing dispatcher..."));
        }
    }

    public String getActionClass(){
        return actionClass;
    }

    public String getActionMethod(){
        return actionMethod;
    }


    /**
     * Pending values go out with the next run only and are then cleared.
     */
    public void addPendingInput(String paramName, Object val) {
        pendingInputs.add(paramName, val);
    }

    public void addInput(String inputName, Object val) {
        inputs.add(inputName, val);
    }

    public void putInput(String inputName, Object val) {
        inputs.put(inputName, val);
    }

    /**
     * Looks the name up in the outputs of the last result, not in inputs.
     */
    public boolean containsInput(String inputName) {
        return outputs.containsKey(inputName);
    }

    /**
     * A missing or null output yields 0, while getIntObject returns the null.
     */
    public int getInt(String outputName) {
        return NullSafe.valueOr(outputs.intObjGet(outputName), 0);
    }

    public Integer getIntObject(String outputName) {
        return outputs.intObjGet(outputName);
    }

    public boolean getBoolean(String outputName) {
        return NullSafe.valueOr(outputs.blnObjGet(outputName), false);
    }

    public Object getObject(String paramName) {
        return outputs.get(paramName);
    }

    /**
     * Unchecked cast: a stored value that is not a StringKeyMap throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public StringKeyMap<Object> getMap(String mapName) {
        return (StringKeyMap)outputs.get(mapName);
    }

    public Date getDate(String propName) {
        return outputs.datGet(propName);
    }

    public double getDouble(String outputName) {
        return NullSafe.valueOr(outputs.dblObjGet(outputName), 0.0D);
    }

    public Double getDoubleObject(String paramName) {
        return outputs.dblObjGet(paramName);
    }

    /**
     * True whenever no cached instance is held, which is always the case for a dispatcher that
     * does not cache.
     */
    public boolean isDisposed() {
        return dispatcher==null;
    }

    /**
     * With showWait set, a call made while another run is executing is reported, warned about on
     * the current form and dropped.
     */
    public void execute(String targetClass, String targetMethod, BaseFormActivity form , String waitMessage) {
        ParamReader params = new ParamReader();
        if(showWait){
            if(executing){
                String m="There is an action already executing.";
                m+="\nClass: "+targetClass;
                m+="\nMethod: "+targetMethod;
                m+="\nWaiting message: "+waitMessage;
                m+="\nExecuting class: "+actionClass;
                m+="\nExecuting method: "+actionMethod;
                m+="\nExecuting waiting message: "+this.waitMessage;
                appContext.reportError("There is an action already executing.",m);
                if(this.form!=null){
                    Dialogs.showWarning(Translator.translate("There is an action already being executed. Please, close this message and try again."),this.form);
                }
                // The rejected call's pending inputs are discarded so they cannot leak into a
                // later run.
                pendingInputs =new StringKeyMap<>();
                return;
            }
        }
        executing=true;
        actionClass = targetClass;
        actionMethod = targetMethod;
        this.waitMessage = waitMessage;
        // Persistent inputs go as session data and pending ones as extra data; pending is then
        // replaced, so each pending value is sent only once.
        params.setSessionData(inputs);
        params.setExtraData(pendingInputs);
        pendingInputs =new StringKeyMap<>();
        // Clears the previous run's error flags before the new run can set them.
        hasErrors = false;
        failed = false;
        this.form = form;
        waitDialogShown = false;
        closeWaitOnDone=false;
        if(form!=null){
            StringKeyMap<Object> formData=collectFormValues(form);
            params.setFormData(formData);
            // Input is locked and the delayed dialog armed only for a live form; closeWaitOnDone
            // records this so finishWait unlocks it later.
            if(showWaitDelayed){
                if(!this.form.hasBeenDestroyed()){
                    startWaitTimer();
                    form.lockInput();
                    closeWaitOnDone=true;
                }
            }
        }
        startTask(targetClass, targetMethod, params);

    }

    /**
     * The given map replaces any pending inputs added through addPendingInput for this run.
     */
    public void executeWithInputs(String targetClass, String targetMethod, BaseFormActivity form, String waitMessage, StringKeyMap inputs) {
        this.pendingInputs =inputs;
        execute(targetClass, targetMethod, form, waitMessage);
    }

    protected void startTask(String targetClass, String targetMethod, ParamReader params) {
        if (mode==DispatchType.ACTIVEX_INSTANCE || mode==DispatchType.HTTP){
            //Local remote dispatching is not implemented
        } else {
            // In DIRECT and INHERITANCE modes the call is wrapped in a one-element ExecuteParams
            // array, and ExecuteTask reads only element 0.
            ExecuteParams paramsObject = new ExecuteParams();
            paramsObject.actionClass = targetClass;
            paramsObject.actionMethod = targetMethod;
            paramsObject.params = params;
            ExecuteTask task = new ExecuteTask();
            @SuppressWarnings("unchecked")
            ExecuteParams[] list = new ExecuteParams[1];
            list[0] = paramsObject;
            task.execute(list);
        }
    }

    /**
     * Clears the field before running, so each callback runs at most once and the task may install
     * a new callback.
     */
    protected void notifyCallback() {
        if(callback!=null){
            Task task=callback;
            callback=null;
            task.run();
        }
    }

    public boolean isFaulted() { return faulted; }

    /**
     * True while an execution is running (its result not yet handled).
     */
    public boolean isBusy() { return executing; }

    /**
     * Runs on the main thread. showDialog checks executing, so a dialog post already queued when
     * this method clears the flag does nothing.
     */
    protected void handleResult(PageContext result) {
        cancelWaitTimer();
        finishWait();
        // A background failure returns a null result, so failed must be checked before result is
        // used; the callback runs here only when cleanupOnFinish is set.
        if(failed){
            if(this.form!=null){
                Dialogs.showUnexpectedError("Error found processing business logic.", errorMessage, this.form);
            } else{
                Log.e(getClass().getName(),"Error found processing business logic.");
                Log.e(getClass().getName(),errorMessage);
            }
            outputs =new StringKeyMap<>();
            executing=false;
            appContext.resetShownFlag();
            faulted=true;
            if(cleanupOnFinish){
                notifyCallback();
            }
            return;
        }
        // A URL in the result is a user-facing error message; it sets failed and hasErrors, so
        // hasErrors() reports it.
        if(result.hasUrl()){
            this.errorMessage = result.getUrl();
            if(this.form!=null) {
                Dialogs.showWarning(this.errorMessage, this.form);
            } else{
                Log.e(getClass().getName(),this.errorMessage);
            }
            outputs =new StringKeyMap<>();
            failed=true;
            hasErrors=true;
            executing=false;
            appContext.resetShownFlag();
            faulted=true;
            if(cleanupOnFinish){
                notifyCallback();
            }
            return;
        }
        this.lastStatus = result.getMethod();
        outputs = result.getExtraData();
        returnData=result.getFormData();
        if(this.form!=null){
            applyInputsToForm(this.form);
         }
        // Returned session data updates existing inputs and adds new ones, so it is sent back with
        // the next run.
        for(Map.Entry<String,Object> entry: result.getSessionData().entrySet() ){
            String key=entry.getKey();
            Object obj=entry.getValue();
            if(inputs.containsKey(key)){
                  inputs.set(key,obj);
            } else{
                  inputs.add(key,obj);
            }
        }
        // A non-empty target is shown as an informational message, or logged when there is no
        // form.
        if(!result.getTarget().equals("")){
            if(this.form!=null){
                Dialogs.showMessageWithIcon(this.form,result.getTarget(),null, Dialogs.IconType.INFORMATION);
            }
            else{
                Log.e("ITF", result.getTarget());
            }
        }
        executing=false;
        faulted=false;
        // On success the callback always runs, whatever cleanupOnFinish is set to.
        notifyCallback();
    }

    /**
     * Reports failed, which covers background errors, encoding messages and URL messages.
     */
    public boolean hasErrors(){
        return this.failed;
    }

    public StringKeyMap<Object> getReturnData(){
       return this.returnData;
    }

    public StringKeyMap getOutputs() {
         return outputs;
    }

    public StringKeyMap getInputs() {
         return inputs;
    }

    /**
     * Carries one call's class, method and parameters into the background task.
     */
    private class ExecuteParams {
        public String actionClass;
        public String actionMethod;
        public ParamReader params;

    }

    /**
     * Runs on the Timer thread and posts to the main looper, because Android requires the dialog
     * to be created on the UI thread.
     */
    private class DelayedDialogTask extends TimerTask{

        private void showDialog(){
            // The dialog appears only if the run is still executing and the form is still alive.
            if(!executing){ return; }
            if(form.hasBeenDestroyed()) {return;}
            waitDialog = ProgressDialog.show(form, Translator.translate("Processing"), waitMessage);
            waitDialogShown = true;
            waitTimer = null;
        }


        @Override
        public void run(){
        Handler h=new Handler(Looper.getMainLooper());
            h.post(new Runnable(){

                @Override
                public void run() {
                    showDialog();
                }
            });
        }

    }

    @SuppressLint("StaticFieldLeak")
    private class ExecuteTask extends AsyncTask<ExecuteParams, Void, PageContext> {

        @Override
        protected PageContext doInBackground(ExecuteParams... list) {
            PageContext result=null;
            Method method = null;
            Holder exception = new Holder<>();
            String targetClass = null;
            String targetMethod = null;
            ParamReader internalParams = null;
            Object tempDispatcher=null;
            Class tempDispatcherClass=null;
            ExecuteParams paramObject = (ExecuteParams)list[0];
            targetClass = paramObject.actionClass;
            targetMethod = paramObject.actionMethod;
            internalParams = paramObject.params;


            // Reuses the cached instance only when caching is on and an instance already exists.
            if(cacheDispatcher && dispatcher!=null){
                tempDispatcher=dispatcher;
                tempDispatcherClass=dispatcherClass;
            }

            if(tempDispatcher==null){
                try {
                    // Loads and initialises the class through classLoader; newInstance needs an
                    // accessible no-argument constructor.
                    tempDispatcherClass=Class.forName(businessClassName,true,classLoader);
                    tempDispatcher=tempDispatcherClass.newInstance();
                }
                catch(Exception e) {
                    errorMessage = "Unexpected error trying to instance the business logic dispatcher class.";
                    errorMessage += "\nClass name: "+businessClassName;
                    errorMessage += "\n";
                    errorMessage += "\nError trace:";
                    errorMessage += "\n"+ ErrorReporter.describeCauses(e, exception);
                    errorMessage += "\n";
                    errorMessage += "\nStack Trace:";
                    errorMessage += "\n" + ErrorReporter.stackTraceString((Throwable)exception.value);
                    failed = true;
                    return null;
                 }
                // Caches only when caching is on; otherwise each run creates a fresh instance.
                if(cacheDispatcher){
                    dispatcherClass=tempDispatcherClass;
                    dispatcher=tempDispatcher;
                }
            }

            // The business class must expose a public objExecute(String, String, ParamReader),
            // which getMethod finds.
            Class[] classTypes = new Class[3];
            classTypes[0] = String.class;
            classTypes[1] = String.class;
            classTypes[2] = ParamReader.class;
            try {
                method = tempDispatcherClass.getMethod("objExecute", classTypes);
            } catch(Exception e){
                errorMessage = "Unexpected error finding the input method for the business logic tier.";
                errorMessage += "\nClass name: "+businessClassName;
                errorMessage += "\nNombre del m\u00e9todo: objExecute";
                errorMessage += "\n";
                errorMessage += "\nSystem error:";
                errorMessage += "\n" + e.toString();
                errorMessage += "\n";
                errorMessage += "\nStack Trace:";
                errorMessage += "\n" + ErrorReporter.stackTraceString(e);
                failed = true;
                return null;
            }

            Object[] paramObjects = new Object[3];
            // For example, prefix "biz." and target class "Orders" give "biz.Orders".
            String fullClassName=prefix+targetClass;
            paramObjects[0]=fullClassName;
            paramObjects[1]=targetMethod;
            paramObjects[2]=internalParams;
            try {
                result = (PageContext)method.invoke(tempDispatcher, paramObjects);

            } catch(InvocationTargetException e) {
                errorMessage = "Error found while executing the input method for the business logic tier.";
                errorMessage += "\nClass name: "+fullClassName;
                errorMessage += "\nNombre del m\u00e9todo: "+targetMethod;
                errorMessage += "\nMensaje del sistema: " + e.toString();
                errorMessage += "\n";
                errorMessage += "\nTarget Exception:";
                errorMessage += "\n" + e.getTargetException().toString();
                errorMessage += "\n";
                errorMessage += "\nTarget Exception Trace:";
                errorMessage += "\n" + ErrorReporter.stackTraceString(e.getTargetException());
                failed = true;
                return null;
            }
            catch(Exception e){
                errorMessage = "Unexpected error trying to execute the input method for the business logic tier.";
                errorMessage += "\nClass name: "+businessClassName;
                errorMessage += "\nNombre del m\u00e9todo: objExecute";
                errorMessage += "\n";
                errorMessage += "\nSystem error:";
                errorMessage += "\n" + e.toString();
                errorMessage += "\n";
                errorMessage += "\nStack Trace:";
                errorMessage += "\n" + ErrorReporter.stackTraceString(e);
                failed = true;
                return null;
            }

            // An encoding value in the result is treated as an error message: the result is still
            // returned, but handleResult takes the failure path.
            if(result.hasEncoding()){
            errorMessage = ((PageContext)result).getEncoding(); failed = true;
            }

            if(!cacheDispatcher){
                dispose();
            }

            return result;
        }

        @Override
        protected void onPostExecute(PageContext o) {
            handleResult(o);
        }

    }

}
