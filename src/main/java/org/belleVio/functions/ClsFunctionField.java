/*
 * Describes one field of a function: where its value comes from (table and physical column, or a
 * free expression with an optional alias), its data type, and how it is shown in a form component.
 * Predicate methods decide whether the field joins the select list, sort list, print or export,
 * and whether it is persisted on insert or update. Values move from an IntRecordset through
 * readValue into typed form wrappers and out to the task receptor's output DTO, and back from the
 * input DTO through the owning function's conversion hooks. Per-user column preferences are read
 * by load, written by save and refreshed from a grid column by update, all under the same keys.
 */
package org.belleVio.functions;

import app.report.Alignment;
import app.report.DataType;
import app.collection.StringKeyMap;
import app.error.NetworkException;
import web.form.CellValue;
import web.form.ColumnSpec;
import web.form.OptionList;
import web.form.PageContext;
import web.form.ParamReader;
import app.core.text.StringUtil;

import org.belleVio.ClsForeignFieldFactory;
import org.belleVio.ClsOverridableSettings;
import org.belleVio.ClsTaskReceptor;
import org.belleVio.database.ClsDatabase;
import org.belleVio.database.ClsLocalDatabase;
import org.belleVio.database.entities.ClsEntityField;
import org.belleVio.database.recordset.IntRecordset;

public class ClsFunctionField {
    @Deprecated
    public class ClsDelimiters {

        /**
         * Delimiters placed around a literal of this field's type; objDelimiters sets quotes only
         * for ALPHANUMERIC.
         */
        public String opening = "";
        public String closing = "";
    }

    @Deprecated
    public class ClsDatabaseValue {
        String value = "";
        boolean ignoreCase = false;
        boolean hidden = false;
    }

    /**
     * One value relation: the value shown in the client component and the value stored in the
     * database that it stands for.
     */
    public class ClsRelatedValues {
        public Object clientValue;
        public Object persistentValue;
    }

    /**
     * Chooses how a value is wrapped on its way to and from the form: CellValue for FOREIGN_FIELD,
     * OptionList for the two single-selection lists, and the bare value for SINGLE_VALUE and
     * MULTIPLE_SELECTION_LIST.
     */
    public enum EnmControlType {

        SINGLE_VALUE, 
        FOREIGN_FIELD, 
        SINGLE_SELECTION_LIST,
        SINGLE_SELECTION_IMAGE_LIST,
        MULTIPLE_SELECTION_LIST;
    }

    /**
     * The four *Pref fields are the user's column preferences; load, save and update read and
     * write exactly these four.
     */
    private int orderPositionPref;
    /**
     * Stays null until createForeignExtraKeyContainer runs, so that call must come before
     * addForeignExtraKey.
     */
    private StringKeyMap<String> foreignExtraKeys;
    private EnmControlType controlType;
    private DataType type;
    @Deprecated
    private ClsFunctionField relatedField;
    private ClsTaskReceptor taskReceptor;
    private ClsOverridableSettings overridableSettings;
    private ParamReader inputDto;
    private PageContext outputDto;
    private ClsLocalDatabase localDatabase;
    private boolean canBeSorted;
    private boolean createColumn;
    private boolean hiddenColumn;
    private boolean hiddenColumnPref;
    private boolean includedInOrderPref;
    private boolean ascendentPref;
    private int length;
    private int columnWidth;
    @Deprecated
    private boolean specialFormat;
    private String name;
    private String physicalName;
    private String expression;
    private String alias;
    private String tableName;
    private String entityName;
    private String componentName;
    private String foreignFieldKey;
    @Deprecated
    private String foreignBaseName;
    private String caption;
    private boolean automaticJoin;
    private boolean onlyUppercase;
    private boolean setControl;
    private boolean includeInInserts;
    private boolean includeInSelectList;
    private boolean primaryKey;
    private boolean updatable;
    private boolean mandatory;
    private boolean includeInUpdates;
    private boolean retrieveData;
    private Alignment columnAlignment;
    private ClsFunction function;
    /**
     * Keyed by the insertion count as text ("0", "1", ...); when empty, values pass through both
     * conversions unchanged.
     */
    private final StringKeyMap<ClsRelatedValues> relatedValues = new StringKeyMap<>();
    private ClsDatabase.EnmJoinType joinType;

    /**
     * Defaults give an editable, visible, sortable single-value column joined with an INNER join;
     * type stays null until setIenType is called.
     */
    public ClsFunctionField(ClsFunction function) {
        this.name = "";
        this.physicalName = "";
        this.expression = "";
        this.alias = "";
        this.tableName = "";
        this.entityName = "";
        automaticJoin = true;
        joinType = ClsDatabase.EnmJoinType.INNER;
        onlyUppercase = false;
        setControl = true;
        componentName = "";
        primaryKey = false;
        length = 0;
        controlType = EnmControlType.SINGLE_VALUE;
        updatable = true;
        includeInInserts = true;
        includeInUpdates = true;
        mandatory = false;
        retrieveData = true;
        caption = "";
        columnAlignment = Alignment.LEFT;
        specialFormat = false;
        hiddenColumn = false;
        createColumn = true;
        includeInSelectList = true;
        canBeSorted = true;
        hiddenColumnPref = false;
        includedInOrderPref = false;
        ascendentPref = false;
        foreignFieldKey = "";
        foreignBaseName = "";
        // Runs after the defaults so the function and the shared singletons are in place before
        // any method uses them.
        initialize(function);
    }

    /**
     * Starts from the same defaults, then copies metadata from the entity field; the entity's
     * physical name becomes tableName, which persistence and join decisions compare with the
     * function's table.
     */
    public ClsFunctionField(ClsFunction function, ClsEntityField entityField) {
        this.name = "";
        this.physicalName = "";
        this.expression = "";
        this.alias = "";
        this.tableName = "";
        this.entityName = "";
        automaticJoin = true;
        joinType = ClsDatabase.EnmJoinType.INNER;
        onlyUppercase = false;
        setControl = true;
        componentName = "";
        primaryKey = false;
        length = 0;
        controlType = EnmControlType.SINGLE_VALUE;
        updatable = true;
        includeInInserts = true;
        includeInUpdates = true;
        mandatory = false;
        retrieveData = true;
        caption = "";
        columnAlignment = Alignment.LEFT;
        specialFormat = false;
        hiddenColumn = false;
        createColumn = true;
        includeInSelectList = true;
        canBeSorted = true;
        hiddenColumnPref = false;
        includedInOrderPref = false;
        ascendentPref = false;
        foreignFieldKey = "";
        foreignBaseName = "";
        initialize(function);
        name = entityField.getMstrName();
        tableName = entityField.getMobjEntity().getStrPhysicalName();
        entityName = entityField.getMobjEntity().getStrName();
        physicalName = entityField.getMstrPhysicalName();
        type = entityField.getMienType();
        onlyUppercase = entityField.getMblnOnlyUppercase();
        length = entityField.getMintLength();
        primaryKey = entityField.getMblnPrimaryKey();
        mandatory = entityField.getMblnMandatory();
        caption = entityField.getMstrCaption();
        columnWidth = entityField.getMintColumnWidth();
    }

    /**
     * Fetches the task receptor, settings and local database singletons once; the input and output
     * DTOs are read here only, so later calls use the objects the receptor returned at
     * construction.
     */
    private void initialize(ClsFunction function) {
        this.function = function;
        taskReceptor = ClsTaskReceptor.getObjInstance();
        overridableSettings = ClsOverridableSettings.getObjInstance();
        inputDto =taskReceptor.getObjInpDTO();
        outputDto = taskReceptor.getObjOutDTO();
        localDatabase = ClsLocalDatabase.getObjInstance();
    }

    // Maps a client value to its persistent counterpart when value relations are defined.
    private Object toPersistentValue(Object clientValue) {
        if (relatedValues.size() == 0) {
            return clientValue;
        }

        // Returns the persistent value of the first relation found whose client value equals the
        // argument.
        for (ClsRelatedValues item : relatedValues.values()) {
            if (clientValue.equals(item.clientValue)) {
                return item.persistentValue;
            }
        }

        // A value with no relation is treated as an error rather than passed through.
        String errorMessage = "It is impossible to find the corresponding persistence value. Client value: " + clientValue.toString();
        throw new NetworkException(errorMessage);
    }

    /**
     * Reads the column named by strIdentifier, so the recordset must expose it under the alias
     * when one is set; a null column returns null without relation mapping.
     */
    private Object readValue(IntRecordset dataset) {
        if (dataset.blnIsNull(this.strIdentifier())) {
            return null;
        }

        Object persistentValue;

        // The data type picks the typed getter; any type not listed here throws.
        if (type==DataType.ALPHANUMERIC) {
            persistentValue = dataset.strGet(this.strIdentifier());
        } else if (type==DataType.DATE_ONLY || type==DataType.DATE_TIME) {
            persistentValue = dataset.datGet(this.strIdentifier());
        } else if (type==DataType.DECIMAL) {
            persistentValue = dataset.dblGet(this.strIdentifier());
        } else if (type==DataType.INTEGER) {
            persistentValue = dataset.intGet(this.strIdentifier());
        } else if (type==DataType.BOOLEAN) {
            persistentValue = dataset.blnGet(this.strIdentifier());
        } else {
            String errorMessage = "Data type not implemented yet. Data type: " + type.toString();
            throw new NetworkException(errorMessage);
        }

        // The stored value is then turned into its client counterpart, e.g. a relation ("S", true)
        // turns "S" into true.
        Object clientValue = toClientValue(persistentValue);
        return clientValue;
    }

    // Maps a persistent value to its client counterpart when value relations are defined.
    private Object toClientValue(Object persistentValue) {
        if (relatedValues.size() == 0) {
            return persistentValue;
        }

        for (ClsRelatedValues item : relatedValues.values()) {
            if (persistentValue.equals(item.persistentValue)) {
                return item.clientValue;
            }
        }

        String errorMessage = "It is impossible to find the corresponding client value. Persistent value: " + persistentValue.toString();
        throw new NetworkException(errorMessage);
    }

    public void addForeignExtraKey(String value, String field ) {
        foreignExtraKeys.add(value, field);
    }

    /**
     * Key is the count before adding, so the third relation added gets key "2".
     */
    public void addValueRelation(Object persistentValue, Object clientValue) {
        ClsRelatedValues item = new ClsRelatedValues();
        item.clientValue = clientValue;
        item.persistentValue = persistentValue;
        relatedValues.add(Integer.toString(relatedValues.size()) ,item);
    }

    /**
     * Each check must pass: e.g. a field with table "CUST", physical name "NAME", caption "Name"
     * and default flags qualifies, but an empty caption or a hidden column excludes it.
     */
    public boolean blnCanBeIncludedInSortList() {
        if (tableName.equals("") && expression.equals("")) {
            return false;
        }

        if (StringUtil.isEmpty(caption)) {
            return false;
        }

        if (this.strFullPhysicalName().equals("")) {
            return false;
        }

        if (hiddenColumn) {
            return false;
        }

        if (canBeSorted == false) {
            return false;
        }

        if (createColumn == false) {
            return false;
        }

        if (includeInSelectList == false) {
            return false;
        }

        return true;
    }

    /**
     * A list value can only be read when the field has an alias or a physical name to look up.
     */
    public boolean blnCanGetListValue() {
        return !this.strIdentifier().equals("");
    }

    /**
     * A component is filled only if it is named and the field is set to retrieve data.
     */
    public boolean blnCanSetClientComponent() {
        if (StringUtil.isEmpty(componentName)) {
            return false;
        }

        if (retrieveData == false) {
            return false;
        }

        return true;
    }

    /**
     * Only foreign fields shown through a FOREIGN_FIELD control are validated against their
     * foreign source.
     */
    public boolean blnCanValidateForeignField() {
        if (blnIsForeignField() == false) {
            return false;
        }

        return controlType == EnmControlType.FOREIGN_FIELD;
    }

    /**
     * Passes false, so an ALPHANUMERIC field gets quotes.
     */
    public ClsDelimiters objDelimiters() {
        return objDelimiters(false);
    }

    @Deprecated
    public ClsDelimiters objDelimiters(boolean withoutDelimiters) {

        ClsDelimiters delimiters = new ClsDelimiters();

        if (withoutDelimiters) {
            delimiters.opening = "";
            delimiters.closing = "";
            return delimiters;
        }

        // Types outside this chain, such as BOOLEAN, keep the empty strings that ClsDelimiters
        // starts with.
        if (type==DataType.ALPHANUMERIC) {
            delimiters.opening = "\'";
            delimiters.closing = "\'";
        } else if (type==DataType.DATE_TIME) {
            delimiters.opening = "";
            delimiters.closing = "";
        } else if (type==DataType.DATE_ONLY) {
            delimiters.opening = "";
            delimiters.closing = "";
        } else if (type==DataType.DECIMAL) {
            delimiters.opening = "";
            delimiters.closing = "";
        } else if (type==DataType.INTEGER) {
            delimiters.opening = "";
            delimiters.closing = "";
        }

        return delimiters;
    }

    /**
     * Export follows exactly the same visibility rules as print.
     */
    public boolean blnIncludeInExport() {
        return this.blnIncludeInPrint();
    }

    /**
     * Unlike the sort list, the user's hidden preference also excludes the field here, while
     * includeInSelectList plays no part.
     */
    public boolean blnIncludeInPrint() {

        if (createColumn == false ) {
            return false;
        }

        if (hiddenColumn) {
            return false;
        }

        if (hiddenColumnPref) {
            return false;
        }

        return true;
    }

    /**
     * A field with no expression and an incomplete table and physical name yields "" from
     * strFullPhysicalName and so is never selected.
     */
    public boolean blnIncludeInSelectList() {

        if (this.strFullPhysicalName().equals("")) {
            return false;
        }

        if (createColumn == false ) {
            return false;
        }

        if (includeInSelectList == false) {
            return false;
        }

        return true;
    }

    public boolean blnIsForeignField() {
        return !StringUtil.isEmpty(foreignFieldKey);
    }

    /**
     * Only columns of the function's own table are written; fields from joined tables fail the
     * table check.
     */
    public boolean blnPersistValue() {
        if (this.getBlnUpdatable() == false) {
            return false;
        }

        if (StringUtil.isEmpty(physicalName)) {
            return false;
        }

        if (StringUtil.isEmpty(componentName)) {
            return false;
        }

        if (tableName.equals(function.getStrTableName()) == false) {
            return false;
        }

        // The function's insert mode picks which flag applies: includeInInserts when inserting,
        // includeInUpdates otherwise.
        if (function.blnInsert()) {
            if (includeInInserts == false) {
                return false;
            }
        } else if (includeInUpdates == false) {
            return false;
        }

        return true;
    }

    /**
     * The list of options is loaded only for a foreign field shown as a single-selection list or
     * image list with a named component.
     */
    public boolean blnRetrieveDataSet() {
        if (blnIsForeignField() == false) {
            return false;
        }

        if (controlType != EnmControlType.SINGLE_SELECTION_LIST && controlType != EnmControlType.SINGLE_SELECTION_IMAGE_LIST) {
            return false;
        }

        if (componentName.equals("")) {
            return false;
        }

        return true;
    }

    /**
     * A description is fetched only for a foreign field shown as a FOREIGN_FIELD control that
     * retrieves data into a named component.
     */
    public boolean blnRetrieveForeignDescription() {
        if (blnIsForeignField() == false) {
            return false;
        }

        if (controlType != EnmControlType.FOREIGN_FIELD) {
            return false;
        }

        if (retrieveData == false) {
            return false;
        }

        if (componentName.equals("")) {
            return false;
        }

        return true;
    }

    public void createForeignExtraKeyContainer() {
        this.foreignExtraKeys = new StringKeyMap<>();
    }

    public boolean getBlnAscendent_Pref() {
        return ascendentPref;
    }

    public boolean getBlnAutomaticJoin() {
        return automaticJoin;
    }

    public boolean getBlnCanBeSorted() {
        return canBeSorted;
    }

    public boolean getBlnCreateColumn() {
        return createColumn;
    }

    public boolean getBlnHiddenColumn() {
        return hiddenColumn;
    }

    public boolean getBlnHiddenColumn_Pref() {
        return hiddenColumnPref;
    }

    public boolean getBlnIncludeInInserts() {
        return includeInInserts;
    }

    public boolean getBlnIncludeInSelectList() {
        return includeInSelectList;
    }

    public boolean getBlnIncludeInUpdates() {
        return includeInUpdates;
    }

    public boolean getBlnIncludedInOrder_Pref() {
        return includedInOrderPref;
    }

    public boolean getBlnMandatory() {
        return mandatory;
    }

    public boolean getBlnOnlyUppercase() {
        return onlyUppercase;
    }

    public boolean getBlnPrimaryKey() {
        return primaryKey;
    }

    public boolean getBlnRetrieveData() {
        return retrieveData;
    }

    public boolean getBlnSetControl() {
        return setControl;
    }

    @Deprecated
    public boolean getBlnSpecialFormat() {
        return specialFormat;
    }

    public boolean getBlnUpdatable() {
        return updatable;
    }

    public Alignment getIenColumnAlignment() {
        return columnAlignment;
    }

    public EnmControlType getIenControlType() {
        return controlType;
    }

    public ClsDatabase.EnmJoinType getIenJoinType() {
        return joinType;
    }

    public DataType getIenType() {
        return type;
    }

    public int getIntColumnWidth() {
        return columnWidth;
    }

    public int getIntLength() {
        return length;
    }

    public int getIntOrderPosition_Pref() {
        return orderPositionPref;
    }

    public ClsFunction getObjFunction() {
        return function;
    }

    public ClsFunctionField getObjRelatedField() {
        return relatedField;
    }

    public String getStrAlias() {
        return alias;
    }

    public String getStrCaption() {
        return caption;
    }

    public String getStrComponentName() {
        return componentName;
    }

    public String getStrEntityName() {
        return entityName;
    }

    public String getStrExpression() {
        return expression;
    }

    public String getStrForeignBaseName() {
        return foreignBaseName;
    }

    public String getStrForeignFieldKey() {
        return foreignFieldKey;
    }

    public String getStrName() {
        return name;
    }

    public String getStrPhysicalName() {
        return physicalName;
    }

    public String getStrTableName() {
        return tableName;
    }

    /**
     * Keys are the function's class name, a fixed tag and the field name, e.g.
     * "org.x.ClsCustomers_mblnHiddenColumn_Pref_CODE"; they must stay identical to those in save.
     */
    public void load() {
        String className = function.getClass().getName();
        String sectionName;

        sectionName = className + "_mblnHiddenColumn_Pref_" + name;
        // A flag is true only when the stored text is exactly "Y"; any other text gives false.
        hiddenColumnPref = taskReceptor.strLoadUserSetting(sectionName).equals("Y");

        sectionName = className + "_mblnIncludedInOrder_Pref_" + name;
        includedInOrderPref = taskReceptor.strLoadUserSetting(sectionName).equals("Y");

        sectionName = className + "_mintPositionOrder_Pref_" + name;
        // Missing setting defaults to "0"; text that is not an integer makes parseInt throw
        // NumberFormatException.
        orderPositionPref = Integer.parseInt(taskReceptor.strLoadUserSetting(sectionName, "0"));

        sectionName = className + "_mblnAscendent_Pref_" + name;
        ascendentPref = taskReceptor.strLoadUserSetting(sectionName).equals("Y");
    }

    public Object objConvertFromClientComponent(Object clientComponentValue) {
        return function.objConvertFromClient(this, clientComponentValue);
    }

    public Object objConvertToClientComponent(Object persistenceValue) {
        return function.objConvertToClient(this, persistenceValue);
    }

    /**
     * Reads the form object by component name, unwraps it for the control type, then hands it to
     * the function's objConvertFromClient through the overload below.
     */
    public Object objGetClientComponentValue() {

        Object clientValue;

        Object clientComponentValue = inputDto.getFormObject(componentName);

        if (controlType == EnmControlType.FOREIGN_FIELD) {
           // The cast requires the form to hold a CellValue for this component, else a
           // ClassCastException is thrown.
           clientValue = ((CellValue) clientComponentValue).getValue();

        } else if (controlType == EnmControlType.SINGLE_SELECTION_LIST || controlType == EnmControlType.SINGLE_SELECTION_IMAGE_LIST) {
            clientValue = ((OptionList) clientComponentValue).selectedValue;
        } else {
            // Only bare values go through the value relations, e.g. a relation ("S", true) turns
            // true into "S".
            clientValue = toPersistentValue(clientComponentValue);
        }

        Object persistentValue = objGetClientComponentValue(clientValue);

        return persistentValue;
    }

    public Object objGetClientComponentValue(Object clientValue) {

        Object clientComponentValue = this.objConvertFromClientComponent(clientValue);

        return clientComponentValue;
    }

    public Object objGetValueFromList(StringKeyMap clientValues) {
        return function.objGetValueFromList(this, clientValues);
    }

    /**
     * The function's onObjListValue hook can supply the value; only when it returns a visible item
     * is that value used, otherwise the recordset is read.
     */
    public Object objListValue(IntRecordset dataset) {
        ClsFunction.ClsListValue itemValue = function.onObjListValue(dataset, this);

        boolean blnVisible = itemValue != null && itemValue.blnVisible;

        if (blnVisible) {
           return itemValue.value;
        }

        Object persistentValue = this.readValue(dataset);

        return persistentValue;
    }

    /**
     * Stores the same four preferences under the keys load reads, booleans as "Y" or "N" and the
     * position as decimal text.
     */
    public void save() {
        String className = function.getClass().getName();
        String sectionName;
        String value;

        sectionName = className + "_mblnHiddenColumn_Pref_" + name;
        value = hiddenColumnPref ? "Y" : "N";
        taskReceptor.saveUserSetting(sectionName, value);

        sectionName = className + "_mblnIncludedInOrder_Pref_" + name;
        value = includedInOrderPref ? "Y" : "N";
        taskReceptor.saveUserSetting(sectionName, value);

        sectionName = className + "_mintPositionOrder_Pref_" + name;
        value = Integer.toString(orderPositionPref);
        taskReceptor.saveUserSetting(sectionName, value);

        sectionName = className + "_mblnAscendent_Pref_" + name;
        value = ascendentPref ? "Y" : "N";
        taskReceptor.saveUserSetting(sectionName, value);
    }

    public void setBlnAutomaticJoin(boolean value) {
        this.automaticJoin = value;
    }

    public void setBlnCanBeSorted(boolean value) {
        this.canBeSorted = value;
    }

    public void setBlnCreateColumn(boolean value) {
        this.createColumn = value;
    }

    public void setBlnHiddenColumn(boolean value) {
        this.hiddenColumn = value;
    }

    public void setBlnIncludeInInserts(boolean value) {
        this.includeInInserts = value;
    }

    public void setBlnIncludeInSelectList(boolean value) {
        this.includeInSelectList = value;
    }

    public void setBlnIncludeInUpdates(boolean value) {
        this.includeInUpdates = value;
    }

    public void setBlnMandatory(boolean value) {
        this.mandatory = value;
    }

    public void setBlnOnlyUppercase(boolean value) {
        this.onlyUppercase = value;
    }

    public void setBlnPrimaryKey(boolean value) {
        this.primaryKey = value;
    }

    public void setBlnRetrieveData(boolean value) {
        this.retrieveData = value;
    }

    public void setBlnSetControl(boolean value) {
        this.setControl = value;
    }

    @Deprecated
    public void setBlnSpecialFormat(boolean value) {
        this.specialFormat = value;
    }

    public void setBlnUpdatable(boolean value) {
        this.updatable = value;
    }

    /**
     * Reverse of objGetClientComponentValue: reads the recordset, wraps the value for the control
     * type, lets the function convert it and stores it in the output DTO under the component name.
     */
    public void setClientComponentValue(IntRecordset dataSet) {

        if (blnCanSetClientComponent() == false) {
            return;
        }

        Object clientComponentValue;

        if (controlType==EnmControlType.SINGLE_SELECTION_LIST || controlType == EnmControlType.SINGLE_SELECTION_IMAGE_LIST) {
           OptionList listValue = new OptionList();
           listValue.selectedValue = this.readValue(dataSet);
           // The foreign field created for foreignFieldKey adds the extra key values from this row
           // to the option list.
           ClsForeignFieldFactory.getObjInstance().objCreateInstance(foreignFieldKey).setExtraKeys(listValue, dataSet, foreignExtraKeys);
           clientComponentValue = listValue;
        } else if (controlType == EnmControlType.FOREIGN_FIELD) {
            CellValue cellValue = new CellValue();
            cellValue.setValue(readValue(dataSet));
            clientComponentValue = cellValue;
        } else {
            clientComponentValue = readValue(dataSet);
        }

        Object clientValue = this.objConvertToClientComponent(clientComponentValue);

        outputDto.setFormValue(componentName, clientValue);
    }

    public void setIenColumnAlignment(Alignment value) {
        this.columnAlignment = value;
    }

    public void setIenControlType(EnmControlType value) {
        this.controlType = value;
    }

    public void setIenJoinType(ClsDatabase.EnmJoinType value) {
        this.joinType = value;
    }
    public void setIenType(DataType value) {
        this.type = value;
    }

    public void setIntColumnWidth(int value) {
        this.columnWidth = value;
    }

    public void setIntLength(int value) {
        this.length = value;
    }

    public void setObjFunction(ClsFunction value) {
        this.function = value;
    }

    public void setObjRelatedField(ClsFunctionField value) {
        this.relatedField = value;
    }

    public void setStrAlias(String value) {
        this.alias = value;
    }

    public void setStrCaption(String value) {
        this.caption = value;
    }

    public void setStrComponentName(String value) {
        this.componentName = value;
    }

    public void setStrEntityName(String value) {
        this.entityName = value;
    }

    public void setStrExpression(String value) {
        this.expression = value;
    }

    public void setStrForeignBaseName(String value) {
        this.foreignBaseName = value;
    }

    public void setStrForeignFieldKey(String value) {
        this.foreignFieldKey = value;
    }

    public void setStrName(String value) {
        this.name = value;
    }

    public void setStrPhysicalName(String value) {
        this.physicalName = value;
    }

    public void setStrTableName(String value) {
        this.tableName = value;
    }

    /**
     * A non-empty expression wins; otherwise table "CUST" and physical name "NAME" give
     * "CUST.NAME", and an empty part of either gives "".
     */
    public String strFullPhysicalName() {

        if (expression.equals("")  == false) {
            return expression;
        } else if (tableName.equals("") || physicalName.equals("")) {
            return "";
        }

        return tableName + "." + physicalName;
    }

    /**
     * With alias "CNAME" this yields "CUST.NAME AS CNAME"; without an alias it is the bare name or
     * expression.
     */
    public String strGetExpressionForSqlSelect() {
        if (StringUtil.isEmpty(alias) == false) {
             return this.strFullPhysicalName() + " AS " + alias;
        }

        return this.strFullPhysicalName();
    }

    /**
     * Builds the join for this field's table, once per table.
     * @param joins tables already joined, keyed by table name
     * @return the join clause, or an empty string when no join is needed
     */
    public String strGetJoin(StringKeyMap<String> joins) {

        // Fields marked not to join, and fields without an entity, never add a join.
        if (automaticJoin == false) {
            return "";
        }

        if (entityName.equals("")) {
            return "";
        }

        // The function's own table is already in the FROM clause and needs no join.
        if (tableName.equals(function.getStrTableName())) {
            return "";
        }

        // The map is shared across fields, so a second field from the same table returns "" and
        // the table is joined once.
        if (joins.containsKey(tableName)) {
            return "";
        }

        // The table is recorded in the caller's map before the join text is built.
        joins.add(tableName, entityName);

        // Joins from the function's entity and table to this field's entity and table with the
        // configured join type.
        return localDatabase.strMakeJoin(function.getStrEntityName(), entityName, joinType, null, function.getStrTableName(), tableName);
    }

    /**
     * The same identifier names the column in readValue and decides blnCanGetListValue, so alias
     * and select expression must agree.
     */
    public String strIdentifier() {
        if (alias.equals("") == false) {
            return alias;
        }

        return physicalName;
    }

    /**
     * Copies a grid column's state into the four preference fields that save persists: resizable
     * into hiddenColumnPref, visible into includedInOrderPref and priority into the order
     * position.
     */
    public void update(ColumnSpec column) {
        hiddenColumnPref = column.isResizable();
        includedInOrderPref = column.isVisible();
        orderPositionPref = column.getPriority();

        // Only ASCENDENT sets ascendentPref; every other sort order clears it.
        if (column.getSortOrder() == ColumnSpec.SortOrder.ASCENDENT) {
            ascendentPref = true;
        } else {
            ascendentPref = false;
        }
    }
}
