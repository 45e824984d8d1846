/*
 * An in-memory cursor over rows held in a StringKeyMap whose keys are the row positions written as
 * decimal strings ("0", "1", ...), each row being a map from column name to value. Column names
 * come from the keys of the first row at construction, and every index-based getter turns the
 * index into one of those names before reading the current row. Navigation moves currentIndex
 * between -1 (before first) and rows.size() (after last) and refreshes currentRow, which the
 * getters then read. Getters dereference currentRow, which is null before the first successful
 * move and after stepping past either end, so a move must come first. The objCreateDataSet
 * overloads pass this cursor to ClsRecordsetToDataSetConverter.
 */
package org.belleVio.database.recordset;

import app.collection.StringKeyMap;
import app.util.lang.NullSafe;
import web.form.OptionList;

import java.util.ArrayList;
import java.util.Date;

public class ClsRemoteRecordset implements IntRecordset {

    /**
     * Filled in the key order of the first row; stays null when the map has no rows, so
     * intColumnCount and the index-based getters then have no list to read.
     */
    private ArrayList<String> columnNames;
    private String strQuery;
    private StringKeyMap<Object> currentRow = null;
    /**
     * Valid rows are 0 to size-1; -1 and rows.size() are the before-first and after-last sentinels
     * checked by blnBeforeFirst and blnAfterLast.
     */
    private int currentIndex = -1;
    private boolean disposed = false;

    //Holds the resultset data
    private final StringKeyMap<StringKeyMap<Object>> rows;

    public ClsRemoteRecordset(StringKeyMap<StringKeyMap<Object>> rows) {
        this.rows = rows;
        // Runs after rows is assigned, because it reads the first row of that map.
        loadColumnNames();
    }

    @Override
    public void dispose() {
        // Clears the map passed to the constructor in place, so any other holder of that map sees
        // it emptied too.
        rows.clear();
        disposed = true;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Only the first row is inspected, so a column that only later rows have gets no index.
     */
    private void loadColumnNames() {
        if (this.rows.size() == 0) {
            return;
        }
        StringKeyMap<Object> firstRow = this.rows.getFirst();
        columnNames = new ArrayList();
        for (String strKey : firstRow.keySet()) {
            columnNames.add(strKey);
        }
    }

    @Override
    public boolean blnNext() {
        // With two rows, calls go -1 to 0 (true), 0 to 1 (true), then 1 to 2, which clears
        // currentRow and returns false; further calls stay at 2 and keep returning false.
        if (currentIndex == rows.size()) { //Afterlast
            return false;
        }
        currentIndex++;
        if (currentIndex == rows.size()) {//Afterlast
            this.currentRow = null;
            return false;
        }
        String key = Integer.toString(currentIndex);
        currentRow = rows.get(key);
        return true;
    }

    @Override
    public boolean blnPrevious() {
        // Mirror of blnNext: stepping from 0 to -1 clears currentRow and returns false, and at -1
        // it stays put.
        if (currentIndex == -1) {
            return false;
        }
        currentIndex--;
        if (currentIndex == -1) {
            this.currentRow = null;
            return false;
        }
        String key = Integer.toString(currentIndex);
        currentRow = rows.get(key);
        return true;
    }

    @Override
    public int intRecordCount() {
        return this.rows.size();

    }

    @Override
    public int intColumnCount() {
        return this.columnNames.size();
    }

    @Override
    public boolean blnAfterLast() {
        return currentIndex == rows.size();
    }

    @Override
    public boolean blnBeforeFirst() {
        return currentIndex == -1;
    }

    @Override
    public boolean blnAbsolute(int row) {
        // Accepts 0 through rows.size() inclusive, so the after-last position can be set here but
        // -1 cannot.
        if (row < 0 || row > rows.size()) {
            return false;
        }
        this.currentIndex = row;
        String key = Integer.toString(row);
        currentRow = rows.get(key);
        return true;
    }

    @Override
    public void setStrQuery(String strQuery) {
        this.strQuery = strQuery;
    }

    @Override
    public String getStrQuery() {
        return this.strQuery;
    }

    @Override
    public boolean blnGet(String strFieldName) {
        // Reads the field as an integer and treats any non-zero value, such as 1 or -1, as true
        // and 0 as false.
        return (currentRow.intGet(strFieldName) != 0);

    }

    @Override
    public Date datGet(String strFieldName) {
        return currentRow.datGet(strFieldName);
    }

    @Override
    public double dblGet(String strFieldName) {
        return currentRow.dblGet(strFieldName);
    }

    @Override
    public int intGet(String strFieldName) {
        return currentRow.intGet(strFieldName);
    }

    @Override
    public long lngGet(String strFieldName) {
        return currentRow.lngGet(strFieldName);
    }

    @Override
    public Object objGet(String strFieldName) {
        return currentRow.get(strFieldName);
    }

    @Override
    public String strGet(String strFieldName) {
        // Turns a null string into "", unlike strNllGet, which passes null through.
        return NullSafe.orDefault(currentRow.strGet(strFieldName), "");
    }

    @Override
    public boolean blnIsNull(int index) {
        //Get field name
        String fieldName = this.columnNames.get(index);
        //Test for null
        return currentRow.get(fieldName) == null;
    }

    @Override
    public boolean blnGet(int index) {
        return blnGet(this.columnNames.get(index));
    }

    @Override
    public Date datGet(int index) {
        String fieldName = this.columnNames.get(index);
        return currentRow.datGet(fieldName);
    }

    @Override
    public Date datNllGet(int index) {
        String fieldName = this.columnNames.get(index);
        return currentRow.datGet(fieldName);
    }

    @Override
    public double dblGet(int index) {
        String fieldName = this.columnNames.get(index);
        return currentRow.dblGet(fieldName);

    }

    @Override
    public int intGet(int index) {
        String fieldName = this.columnNames.get(index);
        return currentRow.intGet(fieldName);

    }

    @Override
    public long lngGet(int index) {
        String fieldName = this.columnNames.get(index);
        return currentRow.lngGet(fieldName);
    }

    @Override
    public Object objGet(int index, EnmFieldType type) {
        String fieldName = this.columnNames.get(index);
        return currentRow.get(fieldName);
    }

    @Override
    public String strNllGet(int index) {
        String fieldName = this.columnNames.get(index);
        return currentRow.strGet(fieldName);

    }

    @Override
    public boolean blnIsNull(String fieldName) {
        return currentRow.get(fieldName) == null;
    }

    @Override
    public String strGet(int index) {
        String fieldName = this.columnNames.get(index);
        return NullSafe.orDefault(currentRow.strGet(fieldName), "");
    }

    @Override
    public Object objGet(int index) {
        String fieldName = this.columnNames.get(index);
        return currentRow.get(fieldName);
    }

    @Override
    public Boolean blnObjGet(String fieldName) {
        // Three-state result: a null value stays null, 0 becomes false and any other integer
        // becomes true.
        Integer value = currentRow.intObjGet(fieldName);
        if (value == null) {
            return null;
        }
        if (value == 0) {
            return false;
        }
        return true;
    }

    @Override
    public Boolean blnObjGet(int index) {
        String fieldName = this.columnNames.get(index);
        return blnObjGet(fieldName);
    }

    @Override
    public Object objGet(String fieldName, EnmFieldType type) {
        return currentRow.get(fieldName);

    }

    @Override
    public Double dblObjGet(String fieldName) {
        return currentRow.dblObjGet(fieldName);

    }

    @Override
    public Double dblObjGet(int index) {
        String fieldName = this.columnNames.get(index);
        return currentRow.dblObjGet(fieldName);
    }

    @Override
    public Integer intObjGet(String fieldName) {
        return currentRow.intObjGet(fieldName);
    }

    @Override
    public Integer intObjGet(int index) {
        String fieldName = this.columnNames.get(index);
        return currentRow.intObjGet(fieldName);
    }

    @Override
    public Date datNllGet(String fieldName) {
        return currentRow.datGet(fieldName);
    }

    @Override
    public String strColumnName(int index) {
        return this.columnNames.get(index);
    }

    @Override
    public String strNllGet(String fieldName) {
        return currentRow.strGet(fieldName);
    }

    @Override
    public Long lngObjGet(String fieldName) {
        return currentRow.lngObjGet(fieldName);
    }

    @Override
    public Long lngObjGet(int index) {
        String fieldName = this.columnNames.get(index);
        return currentRow.lngObjGet(fieldName);
    }

    @Override
    public OptionList objCreateDataSet(String KeyColumnName, EnmFieldType KeyType, String ValueColumnName) {
        // The key column becomes the converter's value field and the value column its label field,
        // so an option's value is the key and its visible text the value column.
        ClsRecordsetToDataSetConverter converter = new ClsRecordsetToDataSetConverter(this);
        converter.setStrValueField(KeyColumnName);
        converter.setIenValueType(KeyType);
        converter.setStrLabelField(ValueColumnName);
        return converter.objConvert();
    }

    @Override
    public OptionList objCreateDataSet(String KeyColumnName, EnmFieldType KeyType, String ValueColumnName, String imageColumn) {
        ClsRecordsetToDataSetConverter converter = new ClsRecordsetToDataSetConverter(this);
        converter.setStrValueField(KeyColumnName);
        converter.setIenValueType(KeyType);
        converter.setStrLabelField(ValueColumnName);
        converter.setStrImageField(imageColumn);
        return converter.objConvert();
    }

    @Override
    public OptionList objCreateDataSet(String KeyColumnName, EnmFieldType KeyType, String ValueColumnName, String imageColumn, StringKeyMap<String> paramColumns, StringKeyMap<String> paramColumnsForViewState) {
        ClsRecordsetToDataSetConverter converter = new ClsRecordsetToDataSetConverter(this);
        converter.setStrValueField(KeyColumnName);
        converter.setIenValueType(KeyType);
        converter.setStrLabelField(ValueColumnName);
        converter.setStrImageField(imageColumn);
        // The view-state map goes to the extra key values and the plain parameter map to the extra
        // values.
        converter.setCltExtraKeyValues(paramColumnsForViewState);
        converter.setCltExtraValues(paramColumns);
        return converter.objConvert();
    }
}
