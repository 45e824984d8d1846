/*
 * Reads typed configuration values from a key/value table (SETTINGS by default) through the remote
 * database taken from the task receptor singleton at construction. Every getter runs the same
 * parameterized SELECT on S_KEY via fetchSetting and reads one typed column: D_VALUE, F_VALUE,
 * I_VALUE or S_VALUE. The one-argument getters demand a row and throw AppException when the key is
 * absent or the query fails. The overloads that take a default return that default instead. Each
 * getter creates its own RestitutionManager, registers the recordset with it, and disposes it once
 * the value is read.
 */
package org.belleVio.database;

import app.error.AppException;
import app.report.resources.RestitutionManager;

import java.util.Date;

import org.belleVio.ClsTaskReceptor;
import org.belleVio.database.preparedStatement.IntPreparedStatement;
import org.belleVio.database.recordset.IntRecordset;

public class ClsDatabaseSettings {
    /**
     * Field initializers, including taskReceptor declared at the bottom, run before this body, so
     * taskReceptor is already set when the remote database is fetched.
     */
    public ClsDatabaseSettings() {
        database = taskReceptor.getObjRemoteDatabase();
    }

    /**
     * The key is bound as the named parameter strKey, while the table name is concatenated into
     * the text. Only the execution step is guarded: with canFail true an execution error returns
     * null and nothing is tracked. Errors while preparing or binding propagate whatever canFail
     * says. The recordset is returned before its first row.
     */
    private IntRecordset fetchSetting(String key, RestitutionManager tracker, boolean canFail) {
        String strQuery = "SELECT * FROM " + tableName;
        strQuery += " WHERE S_KEY = :strKey";
        IntPreparedStatement prsSettings = database.objGetPreparedQuery(strQuery);
        prsSettings.setString("strKey", key);
        IntRecordset rcsSettings;
        try {
            rcsSettings = database.rcsExecuteQuery(prsSettings);
        } catch (Exception e) {
            if (canFail)
                return null;
            String message = "Error trying to retrieve a setting.\nKey: " + key;
            message += "\n";
            message += "\nSystem Error: ";
            message += "\n" + e.toString();
            throw new AppException(message, e);
        }
        // Registered only on success, so the caller's single tracker.dispose releases it.
        tracker.add(rcsSettings);
        return rcsSettings;
    }

    /**
     * Advances to the first row. If there is none, it disposes the whole tracker, releasing the
     * recordset, before throwing, so the required getters need no cleanup of their own on that
     * path.
     */
    private void requireSetting(IntRecordset rcsSettings, String key, RestitutionManager tracker) {
        if (!rcsSettings.blnNext()) {
            String message = "The required setting does not exist.\nKey: " + key;
            AppException ex = new AppException(message);
            tracker.dispose();
            throw ex;
        }
    }

    /**
     * Example: with a row for the key whose D_VALUE is set, that date is returned; for a missing
     * key, AppException reports "The required setting does not exist".
     */
    public Date datGetValue(String strKey) {
        RestitutionManager tracker = new RestitutionManager();
        IntRecordset rcsSettings = fetchSetting(strKey, tracker, false);
        requireSetting(rcsSettings, strKey, tracker);
        Date datResult = rcsSettings.datGet("D_VALUE");
        tracker.dispose();
        return datResult;
    }

    public double dblGetValue(String strKey) {
        RestitutionManager tracker = new RestitutionManager();
        IntRecordset rcsSettings = fetchSetting(strKey, tracker, false);
        requireSetting(rcsSettings, strKey, tracker);
        double dblResult = rcsSettings.dblGet("F_VALUE");
        tracker.dispose();
        return dblResult;
    }

    public ClsDatabase getObjDatabase() {
        return database;
    }

    public String getStrTableName() {
        return tableName;
    }

    /**
     * Example: a row with I_VALUE 5 returns 5. A failed query is wrapped in AppException with the
     * key and the cause.
     */
    public int intGetValue(String strKey) {
        RestitutionManager tracker = new RestitutionManager();
        IntRecordset rcsSettings = fetchSetting(strKey, tracker, false);
        requireSetting(rcsSettings, strKey, tracker);
        int intResult = rcsSettings.intGet("I_VALUE");
        tracker.dispose();
        return intResult;
    }

    public void setObjDatabase(ClsDatabase objDB) {
        database = objDB;
    }

    public void setStrTableName(String strTabla) {
        tableName = strTabla;
    }

    public String strGetValue(String strKey) {
        RestitutionManager tracker = new RestitutionManager();
        IntRecordset rcsSettings = fetchSetting(strKey, tracker, false);
        requireSetting(rcsSettings, strKey, tracker);
        String strResult = rcsSettings.strGet("S_VALUE");
        tracker.dispose();
        return strResult;
    }

    /**
     * A failed query (null recordset) and a missing row both yield the default. The tracker is
     * disposed only when a recordset exists, since nothing was registered otherwise.
     */
    public Date datGetValue(String strKey, Date datDfltValue) {
        RestitutionManager tracker = new RestitutionManager();
        IntRecordset rcsSettings = fetchSetting(strKey, tracker, true);
        Date datResult = datDfltValue;
        if (rcsSettings != null) {

            if (rcsSettings.blnNext()) {
                datResult = rcsSettings.datGet("D_VALUE");
            }
            tracker.dispose();
        }
        return datResult;
    }

    /**
     * Example: dblGetValue("RATE", 0.5) returns 0.5 when no row has S_KEY "RATE", and the stored
     * F_VALUE otherwise.
     */
    public double dblGetValue(String strKey, double dblDfltValue) {
        RestitutionManager tracker = new RestitutionManager();
        IntRecordset rcsSettings = fetchSetting(strKey, tracker, true);
        double dblResult = dblDfltValue;
        if (rcsSettings != null) {

            if (rcsSettings.blnNext()) {
                dblResult = rcsSettings.dblGet("F_VALUE");
            }
            tracker.dispose();
        }
        return dblResult;
    }

    public int intGetValue(String strKey, int intDfltValue) {
        RestitutionManager tracker = new RestitutionManager();
        IntRecordset rcsSettings = fetchSetting(strKey, tracker, true);
        int intResult = intDfltValue;
        if (rcsSettings != null) {

            if (rcsSettings.blnNext()) {
                intResult = rcsSettings.intGet("I_VALUE");
            }
            tracker.dispose();
        }
        return intResult;
    }

    public String strGetValue(String strKey, String strDfltValue) {
        RestitutionManager tracker = new RestitutionManager();
        IntRecordset rcsSettings = fetchSetting(strKey, tracker, true);
        String strResult = strDfltValue;
        if (rcsSettings != null) {

            if (rcsSettings.blnNext()) {
                strResult = rcsSettings.strGet("S_VALUE");
            }
            tracker.dispose();
        }
        return strResult;
    }
    /**
     * Concatenated straight into the SELECT text, so any replacement through setStrTableName must
     * be a plain table identifier.
     */
    private String tableName = "SETTINGS";
    /**
     * Set from the task receptor in the constructor and replaceable later through setObjDatabase.
     */
    private ClsDatabase database;
    private final ClsTaskReceptor taskReceptor = ClsTaskReceptor.getObjInstance();
}
