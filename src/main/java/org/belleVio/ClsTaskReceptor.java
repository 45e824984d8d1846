package org.belleVio;

import android.app.Application;
import android.util.Log;

import app.report.Report;
import app.report.Settings;
import app.android.AppHolder;
import app.error.AppException;
import app.error.ErrorReporter;
import app.error.ValidationException;
import web.form.PageContext;
import web.form.ParamReader;
import app.holder.Holder;
import app.remote.RemoteCall;
import app.core.lifecycle.Disposable;
import app.report.resources.RestitutionManager;
import app.resource.Store;
import app.core.text.StringUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Properties;

import org.belleVio.database.ClsLocalDatabase;
import org.belleVio.database.ClsRemoteDatabase;
import org.belleVio.database.ClsUpdateMaker;
import org.belleVio.database.entities.ClsEntityManager;
import org.belleVio.database.preparedStatement.ClsSqlParameters;
import org.belleVio.database.preparedStatement.IntPreparedStatement;
import org.belleVio.database.recordset.IntRecordset;
import org.belleVio.eventLogger.ClsServerLogger;

/**
 Represents the upper class for every task receptor in an application.
 The input data transfer object holds the incoming data from the client.
 The output data transfer object must be loaded by the inheritor to
 store all the information that must be sent back to the client.<br/>
*/
public abstract class ClsTaskReceptor{

  protected ClsRemoteDatabase remoteDatabase;
  protected ParamReader inputDto = new ParamReader();
  protected PageContext outputDto = new PageContext();
  protected Properties properties;
  private boolean developing = false;
  private boolean logQueries = false;
  /**
   * Holds one receptor per thread. It is set by the constructor and by objExecute.
   */
  private static ThreadLocal<ClsTaskReceptor> currentReceptor = new ThreadLocal<ClsTaskReceptor>();
  /**
   * Reset at the start of each objExecute and disposed in releaseResources, so registered
   * resources live for one execution.
   */
  protected final RestitutionManager disposables = new RestitutionManager(false);
  protected final Application application;
  protected final Store taskRunner;
  private ClsEntityManager localEntityManager;
  private ClsOverridableSettings overridableSettings;
  protected ClsLocalDatabase localDatabase;
  protected ClsServerLogger serverLogger;
  protected RemoteCall httpDispatcher;

  /**
   Registers this receptor for the current thread, reads the settings and
   creates the databases and the factories used by the receptor.
  */
  public ClsTaskReceptor() {
    // The receptor is registered before the abstract factory methods run, so they can already
    // reach it through getObjInstance(). These methods run before the subclass constructor body
    // and its field initializers, so they must not depend on subclass fields.
    ClsTaskReceptor.currentReceptor.set(this);
    this.application = AppHolder.getApplication();
    this.taskRunner = Store.getInstance();
    this.localEntityManager = this.createEntityManager();
    // readSettings must fill this.properties before the Settings lookups below. createDatabases
    // must assign both localDatabase and remoteDatabase, because they are used right after it
    // without a null check.
    this.readSettings();
    this.createDatabases();
    this.localDatabase.setObjBusinessLogic(this);
    this.localDatabase.setObjOutDTO(this.outputDto);
    this.localDatabase.setObjInpDTO(this.inputDto);
    this.remoteDatabase.setObjBusinessLogic(this);
    this.remoteDatabase.setObjOutDTO(this.outputDto);
    this.remoteDatabase.setObjInpDTO(this.inputDto);
    // Only the exact value "N" turns developing off. Any other value, "n" or "No" included, turns
    // it on, and a missing value means off.
    if (Settings.getSetting(this.properties, "Developing", "N").equals("N")) {
      this.developing = false;
    } else {
      this.developing = true;
    }
    // Only the exact value "N" turns query logging off. A missing value means on.
    if (Settings.getSetting(this.properties, "LogQueries", "Y").equals("N")) {
      this.logQueries = false;
    } else {
      this.logQueries = true;
    }
    // These two are created last, once the settings and databases exist.
    this.overridableSettings = this.createOverridableSettings();
    this.foreignFieldFactory = this.createForeignFieldFactory();
  }

  /**
   Reads a preference for the current user or the application for the
   received key.
   @param strCodPreference Key code of the preference to read.
   @param defaultValue Default value to return when the key is not found.
   @param blnApplication Indicates if the value must be load from the
   application preferences or the user.
   @param strValueColumn Column holding the value.
   @param enmFieldType Type of the value column.
   @return Found value for the key or the default value if missing.
  */
  private Object loadSetting(String strCodPreference, final Object defaultValue, final boolean blnApplication, final String strValueColumn, IntRecordset.EnmFieldType enmFieldType) {
    // Holds the recordset so it is disposed once the value has been read.
    RestitutionManager manager = new RestitutionManager();
    String strTableName = "Preferences";
    String strFieldName = "S_Cod_Preference";
    if (!blnApplication) {
      strTableName = "User_Preferences";
      strFieldName = "S_Cod_User_Preference";
    }
    // Only the owner prefix and constant table and column names are concatenated into the SQL
    // text. The key and the user are bound as parameters.
    String strSQLQuery = "SELECT * FROM " + this.localDatabase.getStrOwner() + strTableName;
    strSQLQuery += " WHERE " + strFieldName + " = :strKey";
    strSQLQuery += " AND S_Category_1 = ''";
    strSQLQuery += " AND S_Category_2 = ''";
    strSQLQuery += " AND S_Category_3 = ''";
    if (!blnApplication) {
      // For user settings the row is also matched on the session's "strUser". The column side of
      // the comparison goes through strUpper.
      strSQLQuery += " AND " + this.localDatabase.strUpper("S_Cod_User") + " = :strUser";
    }
    IntPreparedStatement objPreparedQuery = this.localDatabase.objGetPreparedQuery(strSQLQuery);
    objPreparedQuery.setString("strKey", strCodPreference);
    if (!blnApplication) {
      objPreparedQuery.setString("strUser", this.inputDto.getSessionString("strUser"));
    }
    IntRecordset rcsPreference = this.localDatabase.rcsExecuteQuery(objPreparedQuery);
    manager.add(rcsPreference);
    Object objReturn = defaultValue;
    // Only the first matching row is read. The default applies only when no row matches. A row
    // that exists returns its column value as read, even if that value is null.
    if (rcsPreference.blnNext()) {
      objReturn = rcsPreference.objGet(strValueColumn, enmFieldType);
    }
    manager.dispose();
    return objReturn;
  }

  /**
   Returns the task receptor registered for the current thread.
   @return Current task receptor instance.
  */
  public static ClsTaskReceptor getObjInstance() {
    return ClsTaskReceptor.currentReceptor.get();
  }

  /**
   Stores a value to be read later as a preference.
   @param strCodPreference Key code of the preference to store.
   @param objValue Value to store as a preference.
   @param blnApplication Indicates if the value is a application or a user
   preferences.
  */
  private void storeSetting(String strCodPreference, Object objValue, boolean blnApplication) {
    RestitutionManager manager = new RestitutionManager();
    ClsUpdateMaker objUpdate = new ClsUpdateMaker();
    String strFieldName = "D_VALUE";
    String strTableName = "";
    // A null value clears all three value columns. Strings go to S_VALUE, Double to F_VALUE and
    // Date to D_VALUE. Any other type, Integer or Float included, is rejected. A non-null write
    // sets only its own column and leaves the other two as they were.
    if (objValue == null) {
      objUpdate.addField("S_VALUE", null);
      objUpdate.addField("F_VALUE", null);
      objUpdate.addField("D_VALUE", null);
    } else if (objValue instanceof String) {
      strFieldName = "S_VALUE";
      objUpdate.addField(strFieldName, objValue);
    } else if (objValue instanceof Double) {
      strFieldName = "F_VALUE";
      objUpdate.addField(strFieldName, objValue);
    } else if (objValue instanceof java.util.Date) {
      objUpdate.addField(strFieldName, objValue);
    } else {
      String strErrorMessage = "Invalid to save this data type as a setting.\nData type: " + objValue.getClass().getName();
      strErrorMessage += "\nSetting key: " + strCodPreference;
      throw new AppException(strErrorMessage);
    }
    // The categories are written as empty strings so that loadSetting, which filters on empty
    // categories, finds the row again.
    objUpdate.addField("S_Category_1", "");
    objUpdate.addField("S_Category_2", "");
    objUpdate.addField("S_Category_3", "");
    String strFieldId = "";
    if (blnApplication) {
      strTableName = "Preferences";
      strFieldId = "S_Cod_Preference";
    } else {
      strTableName = "User_Preferences";
      strFieldId = "S_Cod_User_Preference";
    }
    String strQueryCheck = "SELECT " + strFieldId;
    strQueryCheck += " FROM " + this.localDatabase.getStrOwner() + strTableName;
    String strWhereClause = strFieldId + " = :strPreferenceKey";
    strWhereClause += " AND S_Category_1 = ''";
    strWhereClause += " AND S_Category_2 = ''";
    strWhereClause += " AND S_Category_3 = ''";
    if (!blnApplication) {
      strWhereClause += " AND " + this.localDatabase.strUpper("S_Cod_User") + " = :strUser";
    }
    strQueryCheck += " WHERE " + strWhereClause;
    IntPreparedStatement objCheckQuery = this.localDatabase.objGetPreparedQuery(strQueryCheck);
    objCheckQuery.setString("strPreferenceKey", strCodPreference);
    if (!blnApplication) {
      objCheckQuery.setString("strUser", this.inputDto.getSessionString("strUser"));
    }
    IntRecordset rcsPreferenceLoad = this.localDatabase.rcsExecuteQuery(objCheckQuery);
    manager.add(rcsPreferenceLoad);
    IntPreparedStatement objQueryToRun = null;
    // With no existing row, the key (plus the user for user settings) is inserted. Otherwise the
    // row is updated through the same WHERE clause used by the check. The parameter names
    // strPreferenceKey and strUser must match that clause's placeholders.
    if (!rcsPreferenceLoad.blnNext()) {
      if (!blnApplication) {
        objUpdate.addField("S_Cod_User", this.inputDto.getSessionString("strUser"));
      }
      objUpdate.addField(strFieldId, strCodPreference);
      objQueryToRun = objUpdate.objGetInsert(this.localDatabase.getStrOwner() + strTableName);
    } else {
      ClsSqlParameters objParameters = new ClsSqlParameters();
      objParameters.add("strPreferenceKey", strCodPreference);
      if (!blnApplication) {
        objParameters.add("strUser", this.inputDto.getSessionString("strUser"));
      }
      objQueryToRun = objUpdate.objGetUpdate(this.localDatabase.getStrOwner() + strTableName, strWhereClause, objParameters);
    }
    this.localDatabase.executeUpdate(objQueryToRun, true);
    manager.dispose();
  }

  /**
   Adds a resource that need a generic way to disposal.
   @param disposable An application implementation for a disposable resource.
  */
  public void addDisposableResource(Disposable disposable) {
    // The resource is disposed when the current execution ends in releaseResources.
    this.disposables.add(disposable);
  }

  /**
   Sets the information about the application and the current execution
   status.<br/>
   The returned information is the following:<ul>
   <li>The OutDTO property will store a property called
   "strApplicationName".</li></ul>
  */
  public void applicationData() {
    String strApplicationName = Settings.getSetting(this.properties, "ApplicationName", "ApplicationName");
    // MaxRecordsPerPage must parse as an int, or parseInt throws NumberFormatException. The
    // default is 100.
    int intMaxRecordsPerPage = Integer.parseInt(Settings.getSetting(this.properties, "MaxRecordsPerPage", "100"));
    this.outputDto.setExtraValue("intMaxRecordsPerPage", intMaxRecordsPerPage);
    this.outputDto.setExtraValue("blnDeveloping", this.developing);
    this.outputDto.setExtraValue("strApplicationName", strApplicationName);
    // The default "S" means a user with no stored value counts as running for the first time. That
    // first call reports true and stores "N", so later calls report false. This method therefore
    // writes to the database.
    String strRunnedBefore = this.strLoadUserSetting("blnPrimeraEjecucion", "S");
    if (strRunnedBefore.equals("S")) {
      this.outputDto.setExtraValue("blnPrimeraEjecucion", Boolean.TRUE);
      this.saveUserSetting("blnPrimeraEjecucion", "N");
    } else {
      this.outputDto.setExtraValue("blnPrimeraEjecucion", Boolean.FALSE);
    }
  }

  /**
   Reads a user setting with a date column. If it doesn't exist, a default
   date can be specified, but this is not mandatory.
   @param strCodPreference Key to the setting to read.
   @param dtSettingDefaultValue The default date to return in case there is
   not an entry on the database.
   @return Date with the setting value or the default date if it doesn't
   exist.
  */
  public java.util.Date datLoadUserSetting(String strCodPreference, java.util.Date dtSettingDefaultValue) {
    java.util.Date dtUserSetting = (java.util.Date)this.loadSetting(strCodPreference, dtSettingDefaultValue, false, "D_VALUE", IntRecordset.EnmFieldType.DATE);
    return dtUserSetting;
  }

  /**
   Reads a user setting with a date column. If it doesn't exist, null is
   returned.
   @param strCodPreference Key to the setting to read.
   @return Date with the setting value or null if it doesn't exist.
  */
  public java.util.Date datLoadUserSetting(String strCodPreference) {
    java.util.Date dtUserSetting = this.datLoadUserSetting(strCodPreference, null);
    return dtUserSetting;
  }

  /**
   Returns an application setting with a double column.
   @param strCodPreference Key to the setting to read.
   @param dblSettingDefaultValue The default double to return in case there is
   not an entry on the database.
   @return Double with the setting value or the default double if it doesn't
   exist.
  */
  public double dblLoadApplicationSetting(String strCodPreference, double dblSettingDefaultValue) {
    // The primitive default is boxed to Double. The result is read back through Number so any
    // numeric type the recordset returns is accepted.
    Number dblApplicationSetting = (Number)this.loadSetting(strCodPreference, dblSettingDefaultValue, true, "F_VALUE", IntRecordset.EnmFieldType.DOUBLE);
    return dblApplicationSetting.doubleValue();
  }

  /**
   Returns an application setting with a double column.
   @param strCodPreference Key to the setting to read.
   @return Double with the setting value or zero if it doesn't exist.
  */
  public double dblLoadApplicationSetting(String strCodPreference) {
    double dblApplicationSetting = this.dblLoadApplicationSetting(strCodPreference, 0);
    return dblApplicationSetting;
  }

  /**
   Returns a user setting with a double column.
   @param strCodPreference Key to the setting to read.
   @param dblSettingDefaultValue The default double to return in case there is
   not an entry on the database.
   @return Double with the setting value or the default double if it doesn't
   exist.
  */
  public double dblLoadUserSetting(String strCodPreference, double dblSettingDefaultValue) {
    Number dblUserSetting = (Number)this.loadSetting(strCodPreference, dblSettingDefaultValue, false, "F_VALUE", IntRecordset.EnmFieldType.DOUBLE);
    return dblUserSetting.doubleValue();
  }

  /**
   Returns a user setting with a double column.
   @param strCodPreference Key to the setting to read.
   @return Double with the setting value or zero if it doesn't exist.
  */
  public double dblLoadUserSetting(String strCodPreference) {
    double dblUserSetting = this.dblLoadUserSetting(strCodPreference, 0);
    return dblUserSetting;
  }

  /**
   Immediately calls the dispose method for the local database.
  */
  public void dispose() {
    // Only the local database is disposed here. The remote database and the registered resources
    // are left as they are.
    this.localDatabase.dispose();
  }

  /**
   Reads the log queries setting which will turn on or off the log for every
   query executed.
   @return Status of the log for queries.
  */
  public boolean getBlnLogQueries() {
    return this.logQueries;
  }

  /**
   Loads the output object with the name of the database engine.
  */
  public void getDatabaseEngine() {
    this.outputDto.setExtraValue("strDatabaseEngine", this.localDatabase.strName());
  }

  /**
   Read only access to the Application assigned for this receptor.
   @return Application instance.
  */
  public Application getObjApplication() {
    return this.application;
  }

  /**
   Retrieves an instance for the database object.
   @return ClsLocalDatabase instance.
  */
  public ClsLocalDatabase getObjDatabase() {
    return this.localDatabase;
  }

  /**
   Creates the component to use to create fields for the server.
   @return Foreign field factory.
  */
  protected abstract ClsForeignFieldFactory createForeignFieldFactory();

  public ClsForeignFieldFactory getObjForeignFieldFactory(){
    return this.foreignFieldFactory;
  }
  private ClsForeignFieldFactory foreignFieldFactory;
  /**
   Returns the HTTP dispatcher of this receptor.
   @return HTTP dispatcher instance.
  */
  public RemoteCall getObjHttpDispatcher() {
    return this.httpDispatcher;
  }

  /**
   Read only access to the loaded inpObjDTO object related to the current
   execution.
   @return Instance of the ParamReader class with all the incoming data.
  */
  public ParamReader getObjInpDTO() {
    return this.inputDto;
  }

  /**
   Read only access to the loaded outObjDTO object related to the current
   execution.
   @return Instance of the PageContext class with all the outgoing data.
  */
  public PageContext getObjOutDTO() {
    return this.outputDto;
  }

  /**
   Read only access to the loaded properties for the executing application.
   @return Instance of Properties used by the executing application.
  */
  public Properties getObjProperties() {
    return this.properties;
  }

  /**
   Retrieves an instance for the remote database object.
   @return ClsRemoteDatabase instance.
  */
  public ClsRemoteDatabase getObjRemoteDatabase() {
    return this.remoteDatabase;
  }

  /**
   Retrieves an instance for the application server Logger.
   @return Logger for the application server instance.
  */
  public ClsServerLogger getObjServerLogger() {
    return this.serverLogger;
  }

  /**
   Executes a help query over a foreign field. The field key, the component
   name and the first record are read from the input DTO.
  */
  public void helpForeignField() {
    String strForeignFieldKey = this.inputDto.getExtraString("strKey");
    // The field is created from the "strKey" sent by the client. "intFromRecord" is passed as an
    // Integer object, so it can be null.
    ClsForeignField foreignField = this.foreignFieldFactory.objCreateInstance(strForeignFieldKey);
    foreignField.setComponentName(this.inputDto.getExtraString("strComponentName"));
    foreignField.setIntFromRecord(this.inputDto.getExtraIntegerObject("intFromRecord"));
    foreignField.retrieveHelp();
  }

  /**
   Method used to log a system error.
   @param strMessage Message to log on the server.
   @param strTechnicalError Technical message.
  */
  public void logError(String strMessage, String strTechnicalError) {
    this.logEvent(strMessage, strTechnicalError, "ERROR");
  }

  /**
   Method to log application events.
   @param strMessage Message to log.
   @param strTechnicalMessage Technical message which normally should
   correspond to an exception trace.
   @param strCategory Category for the event.
  */
  public void logEvent(String strMessage, String strTechnicalMessage, String strCategory) {
    // The device identifier comes from the session, not from the event arguments.
    String strDeviceIdentification = this.inputDto.getSessionString("strDeviceId");
    Report objEvent = new Report(strMessage, strDeviceIdentification, strCategory);
    if (strTechnicalMessage != null) {
      objEvent.addValue("TECHNICAL_ERROR", strTechnicalMessage);
    }
    objEvent.addValue("SOURCE", "SERVER");
    this.serverLogger.addEvent(objEvent);
  }

  /**
   Method used to log a trapped error.
   @param strMessage Message to log on the server.
   @param strTechnicalError Technical message.
  */
  public void logTrappedError(String strMessage, String strTechnicalError) {
    this.logEvent(strMessage, strTechnicalError, "TRAPPED_ERROR");
  }

  /**
   Method used to log a trapped error without a technical message.
   @param strMessage Message to log on the server.
  */
  public void logTrappedError(String strMessage) {
    this.logEvent(strMessage, null, "TRAPPED_ERROR");
  }

  /**
   Executes a method into the business logic for the application. When the
   class to execute is not this receptor, a new instance is created and its
   optional "init" method is called first. Errors are logged and stored in
   the output DTO.
   @param strQuienLlama Full qualifying name for the class which contains
   the method to execute.
   @param strMetodo Method name to execute.
   @param inpObjDTO Input data to send to the server logic.
   @return PageContext with all the information about the execution
   result.
  */
  public PageContext objExecute(final String strQuienLlama, final String strMetodo, final ParamReader inpObjDTO) {
    // This block runs only when the calling thread has no receptor registered. The constructor
    // already registers this instance on the thread that built it, so on that thread the shared
    // Store, entity manager, database, settings and factory instances are not assigned here.
    // Nothing ever removes the thread's entry, so a thread keeps its receptor after the call ends.
    if (ClsTaskReceptor.currentReceptor.get() == null) {
      ClsTaskReceptor.currentReceptor.set(this);
      Store.setInstance(this.taskRunner);
      ClsEntityManager.setObjInstance(this.localEntityManager);
      ClsLocalDatabase.setObjInstance(this.localDatabase);
      ClsOverridableSettings.setObjInstance(this.overridableSettings);
      ClsForeignFieldFactory.setObjInstance(this.foreignFieldFactory);
    }
    // Each call reuses the same inputDto and outputDto. The previous call's output is cleared, and
    // the returned PageContext is this receptor's own object, so a caller must read it before the
    // next call.
    this.disposables.reset();
    this.inputDto.copyFrom(inpObjDTO);
    this.outputDto.clear();
    // The dispatcher is created on the first call. createHttpDispatcher must assign
    // httpDispatcher, or it will be called again on every execution.
    if (this.httpDispatcher == null) {
      this.createHttpDispatcher();
    }
    // The logger is created on the first call. On later calls the existing logger is registered
    // again as the shared instance.
    if (this.serverLogger == null) {
      this.serverLogger = new ClsServerLogger();
    } else {
      ClsServerLogger.Companion.setObjInstance(this.serverLogger);
    }
    // The factory is rewired on every call. It takes the shared entity manager instance, not
    // localEntityManager directly.
    this.foreignFieldFactory.setObjDatabase(this.localDatabase);
    this.foreignFieldFactory.setObjInpDTO(this.inputDto);
    this.foreignFieldFactory.setObjEntityManager(ClsEntityManager.getObjInstance());
    // The task runner starts here and is ended only by releaseResources. Every return below goes
    // through releaseResources, so any new exit path added after this point must call it too.
    this.taskRunner.begin();
    // Creates an instance for the object to execute.
    Class<?> classToExecute = null;
    Object objToExecute = null;
    // The match is against the runtime class name. A match runs the method on this receptor and
    // skips "init". Any other name gets a new instance from its no-argument constructor. If that
    // class extends ClsTaskReceptor, its constructor replaces this thread's registered receptor.
    if (strQuienLlama.equals(this.getClass().getName())) {
      classToExecute = this.getClass();
      objToExecute = this;
    } else {
      try {
        classToExecute = Class.forName(strQuienLlama);
        // The class needs an accessible no-argument constructor. Any exception it throws ends the
        // call here.
        objToExecute = classToExecute.newInstance();
      } catch (Exception objException) {
        // Holds the root exception for the chain.
        Holder<Throwable> holdRootException = new Holder<Throwable>();
        String strError = "Unexpected error trying to instance a business logic class.\nClass name: " + strQuienLlama;
        strError += "\n";
        strError += "\nCausality Chain:";
        // describeCauses fills holdRootException, so it must run before stackTraceString reads
        // holdRootException.value. The trace printed is the root cause's, not the outer
        // exception's.
        strError += "\n" + ErrorReporter.describeCauses(objException, holdRootException);
        strError += "\n";
        strError += "\nStack Trace:";
        strError += "\n" + ErrorReporter.stackTraceString(holdRootException.value);
        strError += "\n";
        strError += "\nInput DTO content:";
        strError += "\n" + this.inputDto.toString();
        strError += "\n";
        strError += "\nOutput DTO content:";
        strError += "\n" + this.outputDto.toString();
        this.logError("Unexpected error trying to instance a business logic class.", strError);
        // On every failure path the full error text is stored through setEncoding, and the output
        // DTO is returned rather than an exception thrown.
        this.outputDto.setEncoding(strError);
        this.releaseResources();
        return this.outputDto;
      }
      // Tries to execute the "init" method. This method is optional.
      Method objInitMethod = null;
      try {
        // Only a public no-argument "init" is looked for. If it is missing, the class is simply
        // executed without it.
        objInitMethod = classToExecute.getMethod("init");
      } catch (NoSuchMethodException objException) {
      }
      if (objInitMethod != null) {
        try {
          objInitMethod.invoke(objToExecute);
        } catch (java.lang.reflect.InvocationTargetException objException) {
          Throwable objTargetException = objException.getTargetException();
          // Holds the root exception for the chain.
          Holder<Throwable> holdRootException = new Holder<Throwable>();
          String strError = "Unexpected error executing the 'init' method";
          strError += "\nClass name: "+strQuienLlama;
          strError += "\nMethod name: init";
          strError += "\nSystem error: "+objException.toString();
          strError += "\n";
          strError += "\nTarget Causality Chain:";
          strError += "\n" + ErrorReporter.describeCauses(objTargetException, holdRootException);
          strError += "\n";
          strError += "\nTarget Exception Trace:";
          strError += "\n" + ErrorReporter.stackTraceString(holdRootException.value);
          strError += "\n";
          strError += "\nInput DTO content:";
          strError += "\n" + this.inputDto.toString();
          strError += "\n";
          strError += "\nOutput DTO content:";
          strError += "\n" + this.outputDto.toString();
          this.logError("Unexpected error executing the 'init' method", strError);
          this.outputDto.setEncoding(strError);
          this.releaseResources();
          return this.outputDto;
        } catch (Exception objException) {
          String strError = "Unexpected error trying to execute the 'init' method\nClass name: "+strQuienLlama;
          strError += "\nMethod name: "+strMetodo;
          strError += "\nSystem error: "+objException.toString();
          this.logError("Unexpected error trying to execute the 'init' method", strError);
          this.outputDto.setEncoding(strError);
          this.releaseResources();
          return this.outputDto;
        }
      }
    }
    Method objMethodToExecute = null;
    try {
      // Only a public method with no parameters can be found, inherited ones included. Business
      // methods take their input from inputDto, not from arguments.
      objMethodToExecute = classToExecute.getMethod(strMetodo);
    } catch (Exception objException) {
      String strError = "Unexpected error trying to find a method to execute.\nClass name: "+strQuienLlama;
      strError += "\nMethod name: "+strMetodo;
      strError += "\nSystem error: "+objException.toString();
      this.logError("Unexpected error trying to find a method to execute.", strError);
      this.outputDto.setEncoding(strError);
      this.releaseResources();
      return this.outputDto;
    }
    try {
      objMethodToExecute.invoke(objToExecute);
    } catch (java.lang.reflect.InvocationTargetException objException) {
      Throwable objTargetException = objException.getTargetException();
      // A ValidationException is not logged. Its message is passed to setUrl, and the call ends
      // normally with whatever the method had already written to the output.
      if (!(objException.getTargetException() instanceof ValidationException)) {
        // Holds the root exception for the chain.
        Holder<Throwable> holdRootException = new Holder<Throwable>();
        String strError = "Unexpected error executing a business logic method.";
        strError += "\nClass name: "+strQuienLlama;
        strError += "\nMethod name: "+strMetodo;
        strError += "\nSystem error: "+objException.toString();
        strError += "\n";
        strError += "\nTarget Causality Chain:";
        strError += "\n" + ErrorReporter.describeCauses(objTargetException, holdRootException);
        strError += "\n";
        strError += "\nTarget Exception Trace:";
        strError += "\n" + ErrorReporter.stackTraceString(holdRootException.value);
        strError += "\n";
        strError += "\nInput DTO content:";
        strError += "\n" + this.inputDto.toString();
        strError += "\n";
        strError += "\nOutput DTO content:";
        strError += "\n" + this.outputDto.toString();
        this.logError("Unexpected error executing a business logic method.", strError);
        this.outputDto.setEncoding(strError);
        this.releaseResources();
        return this.outputDto;
      } else {
        this.outputDto.setUrl(objTargetException.getMessage());
      }
    } catch (Exception objException) {
      String strError = "Unexpected error trying to execute a business logic method.\nClass name: "+strQuienLlama;
      strError += "\nMethod name: "+strMetodo;
      strError += "\nSystem error: "+objException.toString();
      this.logError("Unexpected error trying to execute a business logic method.", strError);
      this.outputDto.setEncoding(strError);
      this.releaseResources();
      return this.outputDto;
    }
    this.releaseResources();
    return this.outputDto;
  }

  /**
   Releases the resources acquired during a business logic operation:
   checks the transactions of both databases, ends the task runner,
   disposes the registered resources and saves the server log locally.
  */
  private void releaseResources() {
    // Both databases' transactions are checked before the task runner ends and the registered
    // resources are disposed.
    this.localDatabase.checkTransaction();
    this.remoteDatabase.checkTransaction();
    this.taskRunner.end();
    this.disposables.dispose();
    // A failure to save the log locally is only written to the Android log, so the caller still
    // receives the output DTO. Failures in the steps above it propagate.
    try {
      this.serverLogger.localSave();
    } catch (Exception exError) {
      Log.e("SERVER_LOGGER", exError.toString());
    }
  }

  /**
   Saves as a new setting for the current application.
   @param strCodPreference Key to the preference to store.
   @param objNewSetting New setting value.
  */
  public void saveApplicationSetting(String strCodPreference, Object objNewSetting) {
    this.storeSetting(strCodPreference, objNewSetting, true);
  }

  /**
   Saves as a new setting for the current user.
   @param strCodPreference Key to the setting to store.
   @param objNewSetting New setting value.
  */
  public void saveUserSetting(String strCodPreference, Object objNewSetting) {
    this.storeSetting(strCodPreference, objNewSetting, false);
  }

  /**
   Returns the working directory for this application, creating it when it
   doesn't exist.
   @return Local directory to use as a working directory.
  */
  public String strApplicationDirectory() {
    // Backslashes in the home path become forward slashes. For example, "/home/app" with the
    // default name gives "/home/app/.ApplicationName".
    String strHome = StringUtil.replace("\\", "/", System.getProperty("user.home", "."));
    String strClientFolderName = strHome + "/." + Settings.getSetting(this.properties, "ApplicationName", "ApplicationName");
    File objClientDirectory = new File(strClientFolderName);
    // mkdir creates only the last level, so the home directory must already exist. An existing
    // file with that name counts as present and its path is returned.
    if (!objClientDirectory.exists()) {
      if (!objClientDirectory.mkdir()) {
        throw new AppException("Unable to create the application working folder.\nFolder Name: " + strClientFolderName);
      }
    }
    return strClientFolderName;
  }

  /**
   Loads an application setting. If it is not found a default value
   is returned.
   @param strCodPreference Key to code of the preference to read.
   @param strSettingDefaultValue The default setting to return in
   case there is not an entry on the database.
   @return String with the setting value or the default string in case
   it was not found.
  */
  public String strLoadApplicationSetting(String strCodPreference, String strSettingDefaultValue) {
    String strApplicationSetting = (String)this.loadSetting(strCodPreference, strSettingDefaultValue, true, "S_VALUE", IntRecordset.EnmFieldType.STRING);
    return strApplicationSetting;
  }

  /**
   Loads an application setting.
   @param strCodPreference Key to code of the preference to read.
   @return String with the setting value or an empty string if it was not found.
  */
  public String strLoadApplicationSetting(String strCodPreference) {
    return (String)this.loadSetting(strCodPreference, "", true, "S_VALUE", IntRecordset.EnmFieldType.STRING);
  }

  /**
   Loads a user setting. If it was not found a default value
   is returned.
   @param strCodPreference Key to code of the preference to read.
   @param strSettingDefaultValue The default setting to return in
   case there is not an entry on the database.
   @return String with the setting value or the default string in case
   it was not found.
  */
  public String strLoadUserSetting(String strCodPreference, String strSettingDefaultValue) {
    String strUserSetting = (String)this.loadSetting(strCodPreference, strSettingDefaultValue, false, "S_VALUE", IntRecordset.EnmFieldType.STRING);
    return strUserSetting;
  }

  /**
   Loads a user setting.
   @param strCodPreference Key to code of the preference to read.
   @return String with the setting value or an empty string if it was not found.
  */
  public String strLoadUserSetting(String strCodPreference) {
    String strUserSetting = (String)this.loadSetting(strCodPreference, "", false, "S_VALUE", IntRecordset.EnmFieldType.STRING);
    return strUserSetting;
  }

  /**
   Creates the native http dispatcher to serve the client with the
   corresponding transport logic.
  */
  protected abstract void createHttpDispatcher();

  /**
   Must generate an instance for the entity manager to use in the activity.
   @return An entity manager instance.
  */
  protected abstract ClsEntityManager createEntityManager();

  /**
   Creates the databases to use in the activity. Be sure these instances are
   completely assigned, otherwise it will result in a null pointer exception.
  */
  protected abstract void createDatabases();

  /**
   Reads all the initial setting for the application.
  */
  public abstract void readSettings();

  /**
   Creates an overridable settings instance.
   @return Overridable setting instance.
  */
  protected abstract ClsOverridableSettings createOverridableSettings();

}
