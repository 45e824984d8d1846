/*
 * Abstract base for SQL access. Subclasses supply transactions, raw and prepared execution and
 * autoincrement lookup. This class holds the shared state (dialect type, schema owner, task
 * receptor, input and output DTOs) and builds dialect-dependent SQL text. The convenience
 * overloads of executeUpdate and rcsExecuteQuery all delegate to the abstract forms, with the row
 * check off and a null tracker. logQuery dereferences businessLogic on every call and outputDto
 * whenever query logging is on, so setObjBusinessLogic and setObjOutDTO must run before any
 * statement executes.
 */
package org.belleVio.database;

import app.error.NetworkException;
import app.core.text.StringUtil;
import app.report.resources.RestitutionManager;
import web.form.ParamReader;
import web.form.PageContext;

import org.belleVio.ClsTaskReceptor;
import org.belleVio.database.entities.ClsEntity;
import org.belleVio.database.entities.ClsEntityManager;
import org.belleVio.database.entities.ClsEntityRelation;
import org.belleVio.database.entities.ClsEntityRelationCondition;
import org.belleVio.database.preparedStatement.ClsSqlParameters;
import org.belleVio.database.preparedStatement.IntPreparedStatement;
import org.belleVio.database.recordset.IntRecordset;
import org.belleVio.exceptions.ItfSqlException;

/**
 * Abstracts access to a SQL database via raw Statements (using SQL directly) and prepared statements.
 */
public abstract class ClsDatabase {
    /**
     * Identifiers for all handled database types.
     */
    public enum EnmDatabaseType { ACCESS, ORACLE, HSQLDB, MYSQL, SQLITE }
    /**
     * Selects the keyword strMakeJoin emits: INNER gives " INNER JOIN", and any other value gives
     * " LEFT OUTER JOIN".
     */
    public enum EnmJoinType { INNER, LEFT_OUTER }

    /**
     * We use a pointer to the business logic to be able to log queries when this option is enabled.
     */
    protected ClsTaskReceptor businessLogic;
    /**
     * Points to the input DTO currently in use.
     */
    protected ParamReader inputDto;
    /**
     * Points to the output DTO currently in use.
     */
    protected PageContext outputDto;
    /**
     * Schema owner name.
     */
    protected String owner = "";
    protected final EnmDatabaseType type;

    /**
     * The entity manager singleton is fetched here because the entityManager field at the bottom
     * of the class is final and has no initializer.
     */
    public ClsDatabase(EnmDatabaseType database) {
        this.type = database;
        entityManager = ClsEntityManager.getObjInstance();
    }

    /**
     * Appends the query to the output DTO's method text instead of a log, so queries accumulate
     * there across calls. Example: with an empty method and calls for Q1 then Q2, the text becomes
     * Q1, a newline, 80 dashes, a newline, then Q2.
     */
    protected void logQuery(String query) {
        if (!businessLogic.getBlnLogQueries())
            return;
        // The dashed rule is added only when earlier text exists, so the first logged query has no
        // leading separator.
        String separator = !outputDto.getMethod().equals("") ? "\n" + StringUtil.repeat("-", 80) + "\n" : "";
        String newQuery = outputDto.getMethod() + separator + query;
        outputDto.setMethod(newQuery);
    }

    /**
     * When require is true, advances the recordset one row as a side effect, so callers read the
     * first row without calling blnNext again. When require is false the recordset is left
     * untouched, before its first row.
     */
    protected void requireRecord(IntRecordset rcs, boolean require) {
        if (!require) return;
        rcs.blnNext();
        if (rcs.blnAfterLast()) {
            // The query text is read into the message before dispose below, which releases the
            // recordset before the exception leaves.
            String message = "A query expected to return records did not return anyone."
                           + "\nQuery:" + "\n" + rcs.getStrQuery();
            ItfSqlException ex = new ItfSqlException(message);
            rcs.dispose();
            throw ex;
        }
    }

    public abstract void beginTransaction();

    public abstract void checkTransaction();

    public abstract void commitTransaction();

    /**
     * Use this function when you need to execute a statement that cannot be prepared, like SQL DDLs.
     *
     * @param stmt Statement to be executed.
     * @return Amount of rows affected. If the driver cannot correctly interpret statement update count
     * this function will return -1.
     */
    public abstract int executeRawStatement(String stmt);

    /**
     * With requireOne true, implementations are expected to reject any affected-row count other
     * than one; the single-argument overload passes false.
     */
    public abstract int executeUpdate(IntPreparedStatement prs, boolean requireOne);

    /**
     * Disables foreign key constraints; only supported for SQLite.
     **/
    public void disableForeignKeyConstraints() {
        if (type == EnmDatabaseType.SQLITE)
            executeRawStatement("PRAGMA foreign_keys=0;");
        else {
            String message = "There is no way to disable foreign key constraints for the current database."
                    + " Database type: " + type;
            throw new NetworkException(message);
        }
    }

    /**
     * Same rule as disableForeignKeyConstraints: only SQLite is handled, and any other type
     * throws.
     */
    public void enableForeignKeyConstraints() {
        if (type == EnmDatabaseType.SQLITE)
            executeRawStatement("PRAGMA foreign_keys=1;");
        else {
            String message = "There is no way to enable foreign key constraints for the current database."
                    + " Database type: " + type;
            throw new NetworkException(message);
        }
    }

    public int executeUpdate(IntPreparedStatement prs) {
        return executeUpdate(prs, false);
    }

    public abstract int intGetLastAutoincrementUsed();

    public EnmDatabaseType getIenType() {
        return type;
    }

    public String getStrOwner() {
        return owner;
    }

    public abstract IntPreparedStatement objGetPreparedQuery(String query);

    public abstract IntPreparedStatement objGetPreparedQuery(String query, ClsSqlParameters prmParameters);

    public abstract IntPreparedStatement objGetPreparedUpdate(String query);

    public abstract IntPreparedStatement objGetPreparedUpdate(String query, ClsSqlParameters prmParameters);

    public abstract IntRecordset rcsExecuteQuery(String query, boolean requireOne);

    public IntRecordset rcsExecuteQuery(String query) {
        return rcsExecuteQuery(query, false);
    }

    /**
     * Every prepared-statement overload funnels into this form; the overloads without a tracker
     * pass null, leaving recordset disposal to the caller.
     */
    public abstract IntRecordset rcsExecuteQuery(IntPreparedStatement prepStatement, boolean requireOne, RestitutionManager tracker);

    public IntRecordset rcsExecuteQuery(IntPreparedStatement prepStatement, boolean requireOne) {
        return rcsExecuteQuery(prepStatement, requireOne, null);
    }

    public IntRecordset rcsExecuteQuery(IntPreparedStatement prepStatement) {
        return rcsExecuteQuery(prepStatement, false);
    }

    public IntRecordset rcsExecuteQuery(IntPreparedStatement prepStatement, RestitutionManager tracker) {
        return rcsExecuteQuery(prepStatement, false, tracker);
    }

    public abstract void rollbackTransaction();

    /**
     * @param objBusinessLogic Business logic instance to be related to this database instance.
     */
    public void setObjBusinessLogic(ClsTaskReceptor objBusinessLogic) {
        businessLogic = objBusinessLogic;
    }

    public void setObjInpDTO(ParamReader inputObj) {
        inputDto = inputObj;
    }

    public void setObjOutDTO(PageContext outputObj) {
        outputDto = outputObj;
    }

    public void setStrOwner(String owner) {
        this.owner = owner;
    }

    public String strMakeJoin(String firstEntityName, String secondEntityName, EnmJoinType enmJoinType) {
        return strMakeJoin(firstEntityName, secondEntityName, enmJoinType, null, null, null);
    }

    public String strMakeJoin(String firstEntityName, String secondEntityName, EnmJoinType enmJoinType, String extraPredicate) {
        return strMakeJoin(firstEntityName, secondEntityName, enmJoinType, extraPredicate, null, null);
    }

    /**
     * Builds a JOIN fragment for the second entity, with one equality per relation condition. The
     * reversed flag from the relation lookup is passed to objGetField to pick each side's field.
     * Example: entities with tables T_A and T_B, one condition ID_A/A_ID, INNER, no aliases and
     * predicate "T_B.X=1" give " INNER JOIN T_B ON T_A.ID_A = T_B.A_ID AND T_B.X=1".
     */
    public String strMakeJoin(String firstEntityName, String secondEntityName, EnmJoinType enmJoinType, String extraPredicate, String strAlias1, String strAlias2) {
        ClsEntity firstEntity = entityManager.objGetEntity(firstEntityName);
        ClsEntity secondEntity = entityManager.objGetEntity(secondEntityName);
        ClsEntityManager.ClsEntityRelationFound entityRelation = entityManager.objGetRelation(firstEntityName, secondEntityName);
        ClsEntityRelation relation = entityRelation.relation;
        boolean reversedOrder = entityRelation.reversed;
        String join = (enmJoinType == EnmJoinType.INNER) ? " INNER JOIN" : " LEFT OUTER JOIN";
        join += " " + secondEntity.getStrPhysicalName();
        /* Missing aliases fall back to the physical table names */
        if (!StringUtil.isEmpty(strAlias2)) {
            // The alias is written after the table only when it differs from the physical name;
            // otherwise the bare table name serves as the qualifier.
            if (!strAlias2.equals(secondEntity.getStrPhysicalName()))
                join += " " + strAlias2;
            else
                strAlias2 = secondEntity.getStrPhysicalName();
        } else {
            strAlias2 = secondEntity.getStrPhysicalName();
        }
        // The first entity's table is not emitted here; its alias only qualifies the left column
        // of each condition, and a blank alias falls back to the physical name.
        if (!StringUtil.isEmpty(strAlias1)) {
            if (strAlias1.equals(firstEntity.getStrPhysicalName()))
                strAlias1 = firstEntity.getStrPhysicalName();
        } else {
            strAlias1 = firstEntity.getStrPhysicalName();
        }
        // The first condition is prefixed with ON and every later one with AND. If the relation
        // has no conditions, the extra predicate takes the ON instead.
        String logicalOp = " ON ";
        for (ClsEntityRelationCondition cond : relation.getArrFields()) {
            join += logicalOp + strAlias1 + "."
                    + cond.objGetField(ClsEntityRelation.enmPosition.FIRST, reversedOrder).getMstrPhysicalName();
            join += " = " + strAlias2 + "."
                    + cond.objGetField(ClsEntityRelation.enmPosition.SECOND, reversedOrder).getMstrPhysicalName();
            logicalOp = " AND ";
        }
        // The predicate is appended verbatim, so it must be valid SQL in terms of the aliases
        // chosen above.
        if (StringUtil.isNotEmpty(extraPredicate))
            join += logicalOp + extraPredicate;
        return join;
    }

    /**
     * All five enum values are matched, so "Unknown" is reached only when type is null.
     */
    public String strName() {
        if (type == EnmDatabaseType.ACCESS)
            return "Microsoft Access";
        else if (type == EnmDatabaseType.ORACLE)
            return "Oracle";
        else if (type == EnmDatabaseType.HSQLDB)
            return "HSQLDB";
        else if (type == EnmDatabaseType.SQLITE) {
            return "Sqlite";
        } else if (type == EnmDatabaseType.MYSQL) {
            return "MySql";
        }
        return "Unknown";
    }

    /**
     * Example: strUpper("NAME") yields "UPPER(NAME)" on Oracle, SQLite or MySQL and "UCASE(NAME)"
     * on Access or HSQLDB.
     */
    public String strUpper(String strExpression) {
        return strUpperFunction() + "(" + strExpression + ")";
    }

    public String strUpperFunction() {
        if (type == EnmDatabaseType.ACCESS) {
            /* Microsoft Access use UCase instead of Upper for the same function. */
            return "UCASE";
        } else if (type == EnmDatabaseType.ORACLE) {
            return "UPPER";
        } else if (type == EnmDatabaseType.HSQLDB) {
            // HSQLDB shares the UCASE spelling with Access.
            return "UCASE";
        } else if (type == EnmDatabaseType.SQLITE) {
            return "UPPER";
        } else if (type == EnmDatabaseType.MYSQL) {
            return "UPPER";
        } else {
            // Every enum value is handled above, so this exception is thrown only for a null type.
            String message = "The UPPER function is not defined for the current database."
                    + " Database type: " + type;
            throw new NetworkException(message);
        }
    }
    /* ====== Infrastructure management for entity classes ============================================================================= */
    /**
     * Instance of the object that handles the entity management and application utilization.
     */
    protected final ClsEntityManager entityManager;
}
