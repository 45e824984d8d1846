/*
 * Implements the database base class on Android's SQLite. An SQLiteOpenHelper given through
 * setObjOpenHelper is opened by open(), and every statement after that runs on the resulting
 * SQLiteDatabase, so that order is required. Prepared queries and updates are cached per exact SQL
 * text and handed out again with parameters cleared, so callers asking for the same text share one
 * statement object. A per-thread slot keeps the instance last constructed or set on that thread. A
 * flag tracks the open transaction so checkTransaction can roll it back, and static helpers build
 * INSERT and UPDATE text from column/value maps.
 */
package org.belleVio.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.collection.StringKeyMap;
import app.error.AppException;
import app.error.NetworkException;
import app.core.lifecycle.Disposable;
import app.report.resources.RestitutionManager;

import java.util.Map;

import org.belleVio.database.preparedStatement.ClsPreparedQuery;
import org.belleVio.database.preparedStatement.ClsPreparedUpdate;
import org.belleVio.database.preparedStatement.ClsSqlParameters;
import org.belleVio.database.preparedStatement.IntPreparedStatement;
import org.belleVio.database.recordset.ClsLocalRecordset;
import org.belleVio.database.recordset.IntRecordset;
import org.belleVio.exceptions.ItfSqlException;

/**
 * Database access wherein the underlying engine (Android's SQLite) is contained within the same application.
 */
public class ClsLocalDatabase extends ClsDatabase implements Disposable {
    /**
     * Each constructor stores the new object for the constructing thread only; other threads get
     * null until setObjInstance runs on them.
     */
    private static ThreadLocal<ClsLocalDatabase> instance = new ThreadLocal<>();
    private SQLiteOpenHelper openHelper;
    private SQLiteDatabase dbfDatabase;
    private boolean activeTransaction = false;
    /**
     * Both caches are keyed by the exact SQL string, and no method here removes entries, so
     * statements live as long as this object.
     */
    private StringKeyMap<ClsPreparedUpdate> updateCache = new StringKeyMap<>();
    private StringKeyMap<ClsPreparedQuery> queryCache = new StringKeyMap<>();

    public ClsLocalDatabase(EnmDatabaseType type) {
        super(type);
        instance.set(this);
    }

    /**
     * requireOne true positions the recordset on its first row, so intGet reads it directly;
     * LAST_INSERT_ROWID is SQLite's rowid of the last insert on this connection.
     */
    private int queryLastInsertId() {
        RestitutionManager tracker = new RestitutionManager();
        IntPreparedStatement query = objGetPreparedQuery("SELECT LAST_INSERT_ROWID() AS LAST_AUTOINCREMENT_USED");
        IntRecordset rcs = rcsExecuteQuery(query, true, tracker);
        int result = rcs.intGet("LAST_AUTOINCREMENT_USED");
        tracker.dispose();
        return result;
    }

    /**
     * A cache hit clears earlier bindings before reuse. Because the same object is returned, a
     * caller still holding it from an earlier request for this SQL sees its parameters cleared.
     * The db argument is used only on a miss.
     */
    private ClsPreparedQuery getCachedQuery(SQLiteDatabase db, String sql) {
        ClsPreparedQuery prp = null;
        if (queryCache.containsKey(sql)) {
            prp = queryCache.get(sql);
            prp.clearParameters();
        } else {
            prp = new ClsPreparedQuery(db, sql);
            queryCache.add(sql, prp);
        }
        return prp;
    }

    /**
     * Same lookup-or-create rule as getCachedQuery, applied to update statements.
     */
    private ClsPreparedUpdate getCachedUpdate(SQLiteDatabase db, String sql) {
        ClsPreparedUpdate prp = null;
        if (updateCache.containsKey(sql)) {
            prp = updateCache.get(sql);
            prp.clearParameters();
        } else {
            prp = new ClsPreparedUpdate(db, sql);
            updateCache.add(sql, prp);
        }
        return prp;
    }

    public static ClsLocalDatabase getObjInstance() {
        return instance.get();
    }

    public static void setObjInstance(ClsLocalDatabase instance) {
        ClsLocalDatabase.instance.set(instance);
    }

    /**
     * Generates String statements of type <code>INSERT INTO TABLE (COL1, COL2...) VALUES (KEYS...)</code>.
     * Fields whose value is empty or <code>''</code> are left out.
     *
     * @param strEntityName entity name to write the INSERT INTO statement.
     * @param hshFields     hash with fields and values. The string to each fields is the real field values in the sql
     *                      statements, example. <TABLE class="td"><TH>VALUES: </TH><TH>VALUES OF MAP </TH></TR>
     *                      <TR><TD>string,</TD><TD>"'string' "</TD></TR> <TR><TD>numeric,</TD><TD>5  </TD></TR>
     *                      <TR><TD>empty string,</TD><TD>'',NULL  </TD></TR> </TABLE>
     * @return new instance of String whith SQL statement INSERT INTO TABLE (COL1, COL2...) VALUES (KEYS...).
     */
    public static String strMakeInsert(String strEntityName, StringKeyMap<String> hshFields) {
        String wrtL1 = "INSERT INTO " + strEntityName + " ";
        String wrtL2 = "";
        String wrtL3 = "";
        for (Map.Entry<String, String> zEntry : hshFields.entrySet()) {
            String wrtL1Key = zEntry.getKey();
            String wrtL2Value = zEntry.getValue();
            boolean blnIsNotEmptyOrNull = !(wrtL2Value.equals("") || wrtL2Value.equals("''"));
            if (blnIsNotEmptyOrNull) {
                wrtL2 += wrtL1Key + ", ";
                wrtL3 += wrtL2Value + ", ";
            }

        }
        // Each column and value was appended with a trailing ", ", so the last two characters are
        // cut before closing the parenthesis.
        wrtL1 += "(" + wrtL2.substring(0, wrtL2.length() - 2) + ")";
        wrtL1 += " VALUES ";
        wrtL1 += "(" + wrtL3.substring(0, wrtL3.length() - 2) + ")";
        return wrtL1;
    }

    /**
     * Generate a UPDATE statement. Fields whose value is empty or <code>''</code> are set to NULL.
     *
     * @param strEntityName entity name to write the UPDATE statement.
     * @param hshFields     hash with fields and values. The string to each fields is the real field values in the sql
     *                      statements, example. <TABLE class="td"><TH>VALUES: </TH><TH>VALUES OF MAP </TH></TR>
     *                      <TR><TD>string,</TD><TD>"'string' "</TD></TR> <TR><TD>numeric,</TD><TD>5  </TD></TR>
     *                      <TR><TD>empty string,</TD><TD>'',NULL  </TD></TR> </TABLE>
     * @return new instance of String whith SQL statement UPDATE.
     */
    public static String strMakeUpdate(String strEntityName, StringKeyMap<String> hshFields) {
        String wrtL1 = "UPDATE " + strEntityName + " SET ";
        for (Map.Entry<String, String> zEntry : hshFields.entrySet()) {
            String wrtL1Key = zEntry.getKey();
            String wrtL2Value = zEntry.getValue();
            if (wrtL2Value.equals("") || wrtL2Value.equals("''"))
                wrtL2Value = "NULL";
            wrtL1 += wrtL1Key + " = " + wrtL2Value + ", ";
        }
        wrtL1 = wrtL1.substring(0, wrtL1.length() - 2);
        return wrtL1;
    }

    @Override
    public void beginTransaction() {
        try {
            dbfDatabase.beginTransaction();
        } catch (Exception e) {
            throw new AppException("Error trying to begin a new transaction.", e);
        }
        activeTransaction = true;
    }

    @Override
    public void checkTransaction() {
        if (activeTransaction)
            rollbackTransaction();
    }

    @Override
    public void commitTransaction() {
        try {
            // Marking the transaction successful before ending it is what makes Android commit.
            // Ending it without that mark discards the changes, which rollbackTransaction relies
            // on.
            dbfDatabase.setTransactionSuccessful();
            dbfDatabase.endTransaction();
        } catch (Exception e) {
            throw new AppException("Error trying to commit a transaction.", e);
        }
        // Cleared only after a successful commit; if the commit throws, the flag stays true and
        // checkTransaction will still attempt a rollback.
        activeTransaction = false;
    }

    @Override
    public void dispose() {
        try {
            dbfDatabase.close();
        } catch (Exception e) {
            String txtMessage = "Error trying to close database.";
            throw new AppException(txtMessage, e);
        }
    }

    /**
     * @param stmt Statement to be executed.
     * @return Always -1, since the amount of affected rows is not available here.
     */
    @Override
    public int executeRawStatement(String stmt) {
        logQuery(stmt);
        try {
            dbfDatabase.execSQL(stmt);
            return -1;
        } catch (Exception e) {
            String message = "Error detected while executing an update.";
            message += "\nStatement: " + "\n" + stmt;
            throw new ItfSqlException(message, e);
        }
    }

    @Override
    public int executeUpdate(IntPreparedStatement prs, boolean blnMustExecuteOne) {
        logQuery(prs.toString());
        int intUpdatedRows = prs.executeUpdate();
        if (blnMustExecuteOne && intUpdatedRows != 1) {
            String message = "A query expected to update exactly one record,";
            message += " effectively updated zero or multiple";
            message += "\nRecords updated: " + Integer.toString(intUpdatedRows);
            message += "\nQuery:";
            message += "\n" + prs.toString();
            throw new ItfSqlException(message);
        }
        return intUpdatedRows;
    }

    public SQLiteDatabase getDbfDatabase() {
        return dbfDatabase;
    }

    public SQLiteOpenHelper getObjOpenHelper() {
        return openHelper;
    }

    @Override
    public int intGetLastAutoincrementUsed() {
        if (type == EnmDatabaseType.SQLITE) {
            return queryLastInsertId();
        } else {
            String message = "The autoincrement PK retrieving is not defined for the current database."
                    + " Database type: " + type;
            throw new NetworkException(message);
        }
    }

    public boolean isDisposed() {
        // Reports true once the underlying database is closed; before open() the field is null and
        // this call throws.
        return !dbfDatabase.isOpen();
    }

    public boolean isMblnActiveTransaction() {
        return activeTransaction;
    }

    @Override
    public IntPreparedStatement objGetPreparedQuery(String query) {
        return getCachedQuery(dbfDatabase, query);
    }

    @Override
    public IntPreparedStatement objGetPreparedUpdate(String query) {
        return getCachedUpdate(dbfDatabase, query);
    }

    public void open() {
        try {
            // The writable handle is what the helper hands back, and it is used for both reads and
            // writes.
            dbfDatabase = openHelper.getWritableDatabase();
        } catch (Exception e) {
            throw new AppException("Unexpected error trying to open database.", e);
        }
    }

    @Override
    public IntRecordset rcsExecuteQuery(IntPreparedStatement prepStatement, boolean mustHaveRecord,
                                        RestitutionManager tracker) {
        logQuery(prepStatement.toString());
        IntRecordset rcsOutputSet = prepStatement.executeQuery();
        requireRecord(rcsOutputSet, mustHaveRecord);
        if (tracker != null) tracker.add(rcsOutputSet);
        return rcsOutputSet;
    }

    @Override
    public IntRecordset rcsExecuteQuery(String query, boolean mustHaveRecord) {
        logQuery(query);
        Cursor rcsQueryResult;
        try {
            rcsQueryResult = dbfDatabase.rawQuery(query, null);
        } catch (Exception e) {
            String message = "Error detected while executing a query.";
            message += "\nQuery: " + "\n" + query;
            message += "\nSource error: " + e;
            throw new ItfSqlException(message, e);
        }
        ClsLocalRecordset recordset = new ClsLocalRecordset(rcsQueryResult);
        recordset.setStrQuery(query);
        requireRecord(recordset, mustHaveRecord);
        return recordset;
    }

    @Override
    public void rollbackTransaction() {
        try {
            // Ending without setTransactionSuccessful discards the transaction's changes.
            dbfDatabase.endTransaction();
        } catch (Exception e) {
            throw new AppException("Error trying to rollback a transaction.", e);
        }
        activeTransaction = false;
    }

    public void setObjOpenHelper(SQLiteOpenHelper openHelper) {
        this.openHelper = openHelper;
    }

    @Override
    public IntPreparedStatement objGetPreparedQuery(String query, ClsSqlParameters sqlParams) {
        ClsPreparedQuery prp = getCachedQuery(dbfDatabase, query);
        sqlParams.setPreparedStatement(prp);
        return prp;
    }

    @Override
    public IntPreparedStatement objGetPreparedUpdate(String query, ClsSqlParameters sqlParams) {
        // Update counterpart of the query overload: the cached statement is given to sqlParams,
        // then returned.
        ClsPreparedUpdate prp = getCachedUpdate(dbfDatabase, query);
        sqlParams.setPreparedStatement(prp);
        return prp;
    }
}
