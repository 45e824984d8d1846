/*
 * Contract for a scrollable recordset: cursor movement with before-first and after-last positions,
 * query text and counts, typed getters addressed by column name or by column index, and conversion
 * of the rows into an OptionList. Most getters come in pairs of a primitive and a boxed form, plus
 * Nll variants for strings and dates.
 */
package org.belleVio.database.recordset;

import app.collection.StringKeyMap;
import app.core.data.BaseRecordset;
import web.form.OptionList;

import java.util.Date;

public interface IntRecordset extends BaseRecordset {

    //Navegación
    boolean blnPrevious();

    boolean blnNext();

    @Override
    void dispose();

    boolean blnAfterLast();

    boolean blnBeforeFirst();

    /**
     * Jumps straight to the given row position and reports whether the position was accepted.
     */
    boolean blnAbsolute(int row);

    //Propiedades del recordset
    void setStrQuery(String strQuery);

    String getStrQuery();

    int intRecordCount();

    int intColumnCount();

    @Override
    boolean isDisposed();

    //Obtención de datos
    boolean blnGet(String strFieldName);

    boolean blnGet(int index);

    boolean blnIsNull(int index);

    boolean blnIsNull(String fieldName);

    Boolean blnObjGet(String strFieldName);

    Boolean blnObjGet(int index);

    int intGet(String strFieldName);

    int intGet(int index);

    Integer intObjGet(String strFieldName);

    Integer intObjGet(int index);

    String strGet(String strFieldName);

    String strGet(int index);

    String strNllGet(String fieldName);

    String strNllGet(int index);

    Date datNllGet(String strFieldName);

    Date datNllGet(int strFieldName);

    Date datGet(String strFieldName);

    Date datGet(int index);

    long lngGet(String strFieldName);

    long lngGet(int index);

    Long lngObjGet(String strFieldName);

    Long lngObjGet(int index);

    double dblGet(String strFieldName);

    double dblGet(int index);

    Double dblObjGet(String strFieldName);

    Double dblObjGet(int index);

    Object objGet(String strFieldName);

    Object objGet(String strFieldName, EnmFieldType type);

    Object objGet(int index);

    Object objGet(int index, EnmFieldType type);

    String strColumnName(int index);

    /**
     * Builds an option list from the whole recordset, taking each option's value from the key
     * column, converted by key type, and its label from the value column.
     */
    OptionList objCreateDataSet(String KeyColumnName, EnmFieldType KeyType, String ValueColumnName);

    OptionList objCreateDataSet(String KeyColumnName, EnmFieldType KeyType, String ValueColumnName, String imageColumn);

    OptionList objCreateDataSet(String KeyColumnName, EnmFieldType KeyType, String ValueColumnName, String imageColumn, StringKeyMap<String> extraColumns, StringKeyMap<String> extraColumnsForValueState);

    /**
     * Types a field can be read as; passed as the key type when building option lists and to the
     * typed objGet overloads.
     */
    public enum EnmFieldType {
        INTEGER,
        LONG,
        STRING,
        BOOLEAN,
        DATE,
        DOUBLE
    }

}
