/*
 * Provides a generic table-backed list and edit screen. It builds SQL for listing, reading,
 * inserting, updating and deleting rows of tableName from the definitions in fields, and exchanges
 * values with the client through inpDTO and outDTO. Subclasses set the table, fields and flags in
 * configure(), which init() calls after onInitialize(), and adjust behaviour through the empty
 * on... hook methods. Listing runs initList() and then fillList(); editing runs retrieveData() and
 * then save(), which validates, picks insert or update from the hdnState form value and keeps an
 * optional version column. Primary-key fields drive every WHERE clause.
 */
package org.belleVio.functions;

import app.report.DataType;
import app.collection.StringKeyMap;
import app.collection.TypedMap;
import app.error.AppException;
import app.error.LimitException;
import app.error.NetworkException;
import app.error.ValidationException;
import web.form.CellValue;
import web.form.ColumnSpec;
import web.form.ComponentSpec;
import web.form.GroupSet;
import web.form.ItemSequence;
import web.form.OptionList;
import web.form.TableSpec;
import app.report.resources.RestitutionManager;
import app.core.text.StringUtil;
import app.core.i18n.Translator;

import java.util.Iterator;
import java.util.Map;

import org.belleVio.ClsForeignField;
import org.belleVio.ClsForeignFieldFactory;
import org.belleVio.ClsOverridableSettings;
import org.belleVio.database.ClsUpdateMaker;
import org.belleVio.database.entities.ClsEntity;
import org.belleVio.database.preparedStatement.ClsSqlParameters;
import org.belleVio.database.preparedStatement.IntPreparedStatement;
import org.belleVio.database.recordset.IntRecordset;
import org.belleVio.filters.ClsFilter;
import org.belleVio.filters.ClsFilterCollection;

/**
 * Subclasses must implement configure() to fill tableName, fields and the permission flags; every
 * query builder below reads those values, so they have to be in place before any list or save
 * method runs.
 */
public abstract class ClsFunction extends ClsBasicFunction {
	/**
	 * fillList() creates one instance and reuses it for every row, overwriting recordset and
	 * values before each onAddRecordToList() call, so a hook must not keep the object across rows.
	 */
	public class EvtAddRecordToList {
		public IntRecordset recordset;
		public StringKeyMap<Object> values;
	}

	/**
	 * Passed to the same instance through onBeforeDelete(), onDeleteExecuted() and
	 * onAfterDelete(), so a value set on it in one hook is visible in the later ones.
	 */
	public static class EvtDeletion {
		/**
		 * The client's current list row, keyed by field name; delete() reads primary-key values
		 * from it.
		 */
		public StringKeyMap<Object> currentRow;
	}

	/**
	* This class is returned by ClsFunction.onObjListValue().
	*/
	public static class ClsListValue {
		/**
		 * Value to show for the field; the default is null.
		 */
		public Object value = null;

		/**
		 * Defaults to true, so a hook that only sets value leaves the cell visible.
		 */
		public boolean blnVisible = true;
	}

	/**
	 * Gives onAfterFillList() the finished row list after it has already been put in outDTO as
	 * tblList.
	 */
	public class EvtAfterFillList {
		public ItemSequence list;
	}

	/**
	 * Filled by onCreateListQuery() before buildListQuery() assembles the SQL; a non-blank
	 * customQuery replaces the whole generated statement, including its ORDER BY.
	 */
	public class EvtCreateListQueryEvent {
		/**
		 * Shared with the prepared statement, so named parameters a hook adds here can be used by
		 * customQuery or extraCondition.
		 */
		public ClsSqlParameters parameters;
		/**
		 * Every text field starts empty so that, without a hook, concatenating it into the query
		 * adds nothing.
		 */
		public String customQuery = "";
		public String extraSelectColumns = "";
		public String extraJoins = "";
		/**
		 * Appended after " WHERE 1 = 1 AND ", so it must be a bare condition without its own WHERE
		 * or leading AND.
		 */
		public String extraCondition = "";
	}

	/**
	* the function caption.
	*/
	protected String caption;

	/**
	 * Concatenated directly into every generated SELECT, INSERT, UPDATE and DELETE statement.
	 */
	protected String tableName;

	/**
	 * Used as the whole ORDER BY expression when no field is marked for ordering and no predefined
	 * order is selected.
	 */
	protected String defaultOrder;

	protected ClsFieldCollection fields = new ClsFieldCollection();

	/**
	 * Keyed by order name; buildOrderBy() looks up the client's selected name here and uses that
	 * entry's expression as the ORDER BY.
	 */
	protected StringKeyMap<ClsPredefinedOrder> predefinedOrders = new StringKeyMap<ClsPredefinedOrder>();

	protected String entityName = "";

	protected boolean blnAdd = true;

	protected boolean blnDelete = true;

	protected boolean blnUpdate = true;

	protected boolean blnView = true;

	/**
	 * Passed to the list descriptor as the multi-select flag.
	 */
	protected boolean blnSelectable = false;

	/**
	* Name of the column to use for version control
	*/
	protected String versionColumn = "";


	/**
	 * Version control is active only when both this and versionColumn are non-empty; with this
	 * default, setting versionColumn alone turns it on.
	 */
	protected String versionFieldName = "hdnVersion";



	/**
	 * When false, inserts skip the primary-key existence check in checkItemNotExists().
	 */
	protected boolean blnCheckDuplicate = true;

	/**
	 * Publishes a text summary of the filters: the non-empty description of each filter is joined
	 * with "; ", so descriptions "A", "" and "B" give "A; B".
	 */
	private void putActiveFilters() {
		String strActiveFilters = "";
		String separator = "";

		ClsFilterCollection filters = cltCreateFilters();

		for (ClsFilter filter : filters.values()) {
			String strFilter = filter.strBuild();

			if (!strFilter.equals("")) {
				strActiveFilters = strActiveFilters + separator + strFilter;
				separator = "; ";
			}

		}

		outDTO.setFormValue("txtActiveFilters", strActiveFilters);
	}

	/**
	 * Loads the stored filter values and then applies their defaults to the client.
	 */
	private void loadFilters() {
		ClsFilterCollection filters = cltCreateFilters();
		filters.load();
		filters.setDefaultClientValues();
	}

	/**
	 * Builds "WHERE pk1 = :name1 AND pk2 = :name2" from the primary-key fields and adds each
	 * field's client component value as a named parameter; the final substring removes the
	 * trailing " AND " (5 characters). At least one primary-key field is required, since with none
	 * substring(0, -5) throws StringIndexOutOfBoundsException.
	 */
	private String buildPrimaryKeyWhere(ClsSqlParameters parameters) {
		String where = "";
		ClsFunctionField field;
		String expression;

		for (Iterator<ClsFunctionField> iteField = fields.values()
				.iterator(); iteField.hasNext();) {
			field = iteField.next();

			if (!field.getBlnPrimaryKey()) {
				continue;
			}

			expression = field.strIdentifier();
			expression = expression + " = :" + field.getStrName();
			where = where + expression + " AND ";

			parameters.add(field.getStrName(), field.objGetClientComponentValue());
		}

		return " WHERE " + where.substring(0, where.length() - 5);
	}

	/**
	 * Each field appends its own join text; the shared aliases map is passed to every field in
	 * turn.
	 */
	private String buildJoins() {
		StringKeyMap<String> aliases = new StringKeyMap<String>();
		String joins = "";

		for (ClsFunctionField field : fields.values()) {
			joins += field.strGetJoin(aliases);
		}

		return joins;
	}

	/**
	* validate the foreign fields.
	*/
	private void validateForeignFields() {
		ClsForeignFieldFactory factory = taskReceptor.getObjForeignFieldFactory();
		for (Map.Entry<String, ClsFunctionField> entry : fields.entrySet()) {
			ClsFunctionField field = entry.getValue();

			if (!field.blnCanValidateForeignField()) {
				continue;
			}

			factory.objValidateForeignField(field.getStrComponentName(), field.getStrForeignFieldKey());
		}
	}

	/**
	 * Optimistic locking check for updates: reads the stored version of the row addressed by the
	 * client's primary-key values and compares it with the version the form was loaded with. For
	 * example, a form loaded at version 5 while the row now holds 6 throws LimitException carrying
	 * both numbers. Without version control nothing is queried.
	 */
	private void checkStaleVersion() {
		RestitutionManager manager = new RestitutionManager();
		IntPreparedStatement statement;
		IntRecordset recordset;

		ClsSqlParameters parameters = new ClsSqlParameters();

		if (hasVersionControl()) {
			String sql = "SELECT " + versionColumn;
			sql += " FROM " + tableName;
			sql += buildPrimaryKeyWhere(parameters);

			statement = database.objGetPreparedQuery(sql, parameters);
			recordset = database.rcsExecuteQuery(statement, true);
			manager.register(recordset);

			// The form value is the version retrieveData() wrote into versionFieldName when the
			// record was opened.
			if (recordset.lngGet(versionColumn) != (long)inpDTO
					.getFormLong(versionFieldName)) {
				String strMessage = Translator.translate("Sadly, one or more updates have been applied to the item you are trying to update.");
				strMessage += Translator
						.translate("The only possibility is cancel the current changes and try again.");

				strMessage = strMessage + "\n"
						+ Translator.translate("Stale version: ");
				strMessage = strMessage
						+ Long.toString(inpDTO.getFormLong(versionFieldName));

				strMessage = strMessage + "\n"
						+ Translator.translate("Current version: ");
				strMessage = strMessage
						+ Long.toString(recordset.lngGet(versionColumn));

				throw new LimitException(strMessage, inpDTO.getFormLong(versionFieldName), recordset.lngGet(versionColumn));
			}
		}

		manager.dispose();
	}

	/**
	 * Rejects an insert whose primary-key values already match a row, by selecting on those keys
	 * and failing if any row comes back.
	 */
	private void checkItemNotExists() {
		RestitutionManager manager = new RestitutionManager();
		IntPreparedStatement statement;
		IntRecordset recordset;

		ClsSqlParameters parameters = new ClsSqlParameters();

		if (!blnCheckDuplicate) {
			return;
		}

		String query = "SELECT * FROM " + tableName;
		query += buildPrimaryKeyWhere(parameters);

		statement = database.objGetPreparedQuery(query, parameters);
		recordset = database.rcsExecuteQuery(statement);
		manager.register(recordset);

		if (recordset.blnNext()) {
			throw new ValidationException(Translator.translate("Item already exist."));
		}

		manager.dispose();
	}

	/**
	 * Both the database column and the form field name are needed: one holds the stored version,
	 * the other carries it through the client.
	 */
	private boolean hasVersionControl() {
		return !versionColumn.equals("") && !versionFieldName.equals("");
	}

	/**
	* create the form fields.
	*/
	private StringKeyMap<ComponentSpec> buildFormFields() {
		StringKeyMap<ComponentSpec> formFields = new StringKeyMap<ComponentSpec>();
		ComponentSpec component;
		ClsFunctionField field;
		ComponentSpec.InputType inputType;

		for (ClsFunctionField functionField : fields.values()) {
			field = functionField;

			if (field.getStrComponentName().equals("")) {
				continue;
			}

			component = new ComponentSpec();

			component.setMaxLength(field.getIntLength());

			if (field.getIenType() == DataType.ALPHANUMERIC) {
				inputType = ComponentSpec.InputType.ALPHANUMERIC;
			} else if (field.getIenType() == DataType.DECIMAL) {
				inputType = ComponentSpec.InputType.DECIMAL;
			} else if (field.getIenType() == DataType.INTEGER) {
				inputType = ComponentSpec.InputType.INTEGER;
			} else if (field.getIenType() == DataType.BOOLEAN) {
				inputType = ComponentSpec.InputType.BOOLEAN;
			} else {
				String strMessage = "Data type not supported.";
				strMessage += "\nMethod: ClsFunction.cltFormFields().";
				strMessage += "\nData type: " + field.getIenType().toString();

				throw new NetworkException(strMessage);
			}

			component.setInputType(inputType);

			component.setRequired(field.getBlnPrimaryKey());
			component.setReadOnly(field.getBlnOnlyUppercase());
			component.setEnabled(field.getBlnSetControl());
			component.setVisible(field.getBlnMandatory());
			component.setCaption(field.getStrComponentName());
			component.setDefaultValue(field.getStrCaption());
			component.setPattern(field.getStrForeignFieldKey());

			formFields.add(field.getStrName(), component);
		}

		return formFields;
	}

	/**
	 * Builds one column descriptor per field flagged to create a column, keyed by field name,
	 * using the field's current column preferences.
	 */
	private StringKeyMap<ColumnSpec> buildListColumns() {
		StringKeyMap<ColumnSpec> columns = new StringKeyMap<ColumnSpec>();
		ColumnSpec column;

		for (ClsFunctionField field : fields.values()) {
			if (!field.getBlnCreateColumn()) {
				continue;
			}

			column = new ColumnSpec();

			column.setHeader(field.getStrName());
			column.setTooltip(field.getStrCaption());
			column.setWidth(field.getIntColumnWidth());
			column.setAlignment(field.getIenColumnAlignment());
			column.setSortable(field.blnCanBeIncludedInSortList());
			column.setHidden(field.getBlnHiddenColumn());
			column.setResizable(field.getBlnHiddenColumn_Pref());
			column.setVisible(field.getBlnIncludedInOrder_Pref());
			column.setPriority(field.getIntOrderPosition_Pref());
			column.setSortOrder(field.getBlnAscendent_Pref() ? ColumnSpec.SortOrder.ASCENDENT : ColumnSpec.SortOrder.DESCENDENT);

			columns.add(field.getStrName(), column);
		}

		return columns;
	}

	/**
	 * Field preferences are loaded first because the column descriptors read those preferences.
	 */
	private void putListDataDto() {
		TableSpec dataDTO = new TableSpec();

		fields.load();
		dataDTO.setColumns(buildListColumns());
		dataDTO.setOptions(buildPredefinedOrders());

		dataDTO.setName(caption);
		dataDTO.setMultiSelect(blnSelectable);
		dataDTO.setEmptyText(defaultOrder);
		dataDTO.setEditable(blnAdd);
		dataDTO.setSearchable(blnUpdate);
		dataDTO.setScrollable(blnView);
		dataDTO.setPaged(blnDelete);

		outDTO.setExtraValue("objListDataDTO", dataDTO);
	}

	/**
	 * Adds every persisted field with its client value; with version control the new row starts at
	 * Long.MIN_VALUE, the same value the update counter wraps to.
	 */
	private IntPreparedStatement buildInsertStatement(ClsUpdateMaker updateMaker) {
		onBeginInsertStatementCreation();

		for (ClsFunctionField field : fields.values()) {
			if (!field.blnPersistValue()) {
				continue;
			}


			// Uses the physical column name, while the value comes from the client component.
			updateMaker.addField(field.getStrPhysicalName(), field.objGetClientComponentValue());
		}

		if (hasVersionControl()) {

			updateMaker.addField(versionColumn, Long.MIN_VALUE);
		}

		onBuildStatement(updateMaker);

		return updateMaker.objGetInsert(tableName);
	}

	/**
	 * Non-key persisted fields become SET columns, and key fields build the WHERE clause with
	 * their client values as parameters. The trailing " AND " is cut off later, so at least one
	 * persisted primary-key field is needed.
	 */
	private IntPreparedStatement buildUpdateStatement(ClsUpdateMaker updateMaker) {
		ClsSqlParameters parameters = new ClsSqlParameters();
		onBeforeUpdate();

		String where = "";
		for (ClsFunctionField field : fields.values()) {
			if (!field.blnPersistValue()) {
				continue;
			}


			if (!field.getBlnPrimaryKey()) {

				updateMaker.addField(field.getStrPhysicalName(), field.objGetClientComponentValue());
				continue;
			}

			where = where + field.getStrPhysicalName() + " = :"
					+ field.getStrName();
			where = where + " AND ";

			parameters.add(field.getStrName(), field.objGetClientComponentValue());
		}

		if (hasVersionControl()) {


			// Starts from the version the client loaded; checkStaleVersion() has already confirmed
			// it still matches the stored one.
			long version = inpDTO.getFormLong(versionFieldName);

			// The counter wraps instead of overflowing: a loaded version of Long.MAX_VALUE is
			// saved as Long.MIN_VALUE, and any other value is saved as itself plus one (5 becomes
			// 6).
			if (version == Long.MAX_VALUE) {
				version = Long.MIN_VALUE;
			} else {
				version++;
			}

			updateMaker.addField(versionColumn, version);
		}

		where = where.substring(0, where.length() - 5);

		onBuildStatement(updateMaker);

		return updateMaker.objGetUpdate(tableName, where, parameters);
	}

	/**
	 * Lists every predefined order and marks as selected the one whose name matches the user
	 * setting saved by saveSettings() under the same class-name key.
	 */
	private OptionList buildPredefinedOrders() {
		OptionList optionList = new OptionList();

		String identifier = this.getClass().getName()
				+ "_strSelectedPredefinedOrder";
		String strSelectedPredefinedOrder = taskReceptor
				.strLoadUserSetting(identifier);

		for (ClsPredefinedOrder predefinedOrder : predefinedOrders.values()) {
			String strPredefinedOrder = predefinedOrder.getStrName();

			optionList.addItem(strPredefinedOrder, predefinedOrder.getStrLabel());

			if (strPredefinedOrder.equals(strSelectedPredefinedOrder)) {
				optionList.selectedValue = strPredefinedOrder;
			}

		}

		return optionList;
	}

	/**
	 * Selects the full row whose primary-key values match the list row the client sent as
	 * cltCurrentRow. Each condition is prefixed with " AND " and the first five characters are
	 * stripped, so keys a and b give " WHERE a = :a AND b = :b".
	 */
	private IntPreparedStatement buildSelectCurrentRow() {
		StringKeyMap<Object> row = (StringKeyMap<Object>) inpDTO
				.getExtraMap("cltCurrentRow");

		ClsSqlParameters parameters = new ClsSqlParameters();

		String sql = "SELECT * FROM " + tableName;
		String where = "";


		for (ClsFunctionField field : fields.values()) {
			if (!field.getBlnPrimaryKey()) {
				continue;
			}

			where = where + " AND " + field.strFullPhysicalName();
			where = where + " = :" + field.getStrName();

			parameters.add(field.getStrName(), field.objGetValueFromList(row));
		}

		// An empty condition means no field is a primary key; failing here stops the query from
		// running without a WHERE clause.
		if (where.equals("")) {
			String strMessage = "There is no item set as primary key.";
			strMessage += "\n" + "Table name: " + tableName;

			throw new AppException(strMessage);
		}

		where = " WHERE " + where.substring(5);
		sql += where;

		return database.objGetPreparedQuery(sql, parameters);
	}

	/**
	 * In insert mode a new option list is fetched for each data-set field and stored in the form;
	 * otherwise the option list already in the form data is passed to the factory to be filled.
	 */
	private void loadDataSets() {
		ClsForeignFieldFactory factory = taskReceptor
				.getObjForeignFieldFactory();
		OptionList loaded;
		TypedMap values = outDTO.getFormData();

		for (ClsFunctionField field : fields.values()) {
			if (!field.blnRetrieveDataSet()) {
				continue;
			}

			if (!blnInsert()) {
				loaded = (OptionList) values.get(field.getStrComponentName());
				factory.objGetDataSet(field.getStrForeignFieldKey(), outDTO.getFormData(), loaded);
			} else {
				loaded = factory.objGetDataSet(field.getStrForeignFieldKey(), outDTO.getFormData());

				outDTO.setFormValue(field.getStrComponentName(), loaded);
			}

		}

	}

	/**
	 * For each field that shows a foreign description, asks the factory for it and writes the text
	 * onto the field's form value, which must be a CellValue; descriptions marked as having no
	 * value leave the cell untouched.
	 */
	private void loadForeignDescriptions() {
		ClsForeignFieldFactory foreignFieldFactory = taskReceptor
				.getObjForeignFieldFactory();

		for (ClsFunctionField field : fields.values()) {
			if (!field.blnRetrieveForeignDescription()) {
				continue;
			}

			ClsForeignField.ClsDescription description = foreignFieldFactory.objGetForeignDescription(field.getStrComponentName(), field.getStrForeignFieldKey(), outDTO.getFormData());

			if (description.hasNoValue) {
				continue;
			}

			CellValue cellValue = (CellValue) outDTO.getFormData().get(
					field.getStrComponentName());

			cellValue.setText(description.text);
			cellValue.setEnabled(true);
		}
	}

	/**
	* build the fields list for use in a SELECT clause.
	*/
	protected String buildSelectList() {
		String selectList = "";

		for (Map.Entry<String, ClsFunctionField> entry : fields.entrySet()) {
			ClsFunctionField field = entry.getValue();

			if (!field.blnIncludeInSelectList()) {
				continue;
			}


			selectList += ", " + field.strGetExpressionForSqlSelect();
		}

		return selectList.substring(2);
	}

	/**
	 * A selected predefined order wins outright, and its name must exist in predefinedOrders.
	 * Otherwise the fields marked for ordering are collected under their order position, and with
	 * none marked defaultOrder is returned.
	 */
	protected String buildOrderBy() {
		String orderBy = "";
		String selectedPredefinedOrder = inpDTO
				.getExtraString("strSelectedPredefinedOrder");

		if (StringUtil.hasText(selectedPredefinedOrder)) {
			ClsPredefinedOrder predefinedOrder = predefinedOrders
					.get(selectedPredefinedOrder);

			return predefinedOrder.getStrExpression();
		}

		// Takes the client's current ordering preferences into the fields before they are read.
		fields.update();
		StringKeyMap<String> orders = new StringKeyMap<String>();

		for (Iterator<?> iteField = fields.entrySet().iterator(); iteField
				.hasNext();) {
			Map.Entry item = (Map.Entry) iteField.next();
			ClsFunctionField field = (ClsFunctionField) item.getValue();

			if (!field.getBlnIncludedInOrder_Pref()) {
				continue;
			}

			String ascendent = field.getBlnAscendent_Pref() ? ""
					: " DESC";
			String order = field.strFullPhysicalName() + ascendent;

			orders.add(Integer.toString(field.getIntOrderPosition_Pref()), order);
		}

		if (orders.size() == 0) {

			orderBy = this.defaultOrder;
		} else {
			// Keys are read as 0 through size - 1, so the order positions must run contiguously
			// from 0; positions 0 and 1 holding "a" and "b DESC" give "a, b DESC".
			for (int counter = 0; counter < orders.size(); counter++) {


				orderBy = orderBy + ", " + orders.strGet(Integer.toString(counter));
			}

			orderBy = orderBy.substring(2);
		}

		return orderBy;
	}

	/**
	* return true if the record must be inserted.
	* @return true if the record must be inserted
	*/
	public boolean blnInsert() {
		// Only the exact state "ADD" counts as an insert; save() and loadDataSets() pick their
		// branch from this.
		if (inpDTO.getFormString("hdnState").equals("ADD")) {
			return true;
		}

		return false;
	}

	/**
	* @return the update state
	*/
	public boolean blnUpdate() {
		// Only the exact state "EDIT" returns true; validate() and save() test for "ADD" instead,
		// so any other state is handled there as an update.
		if (inpDTO.getFormString("hdnState").equals("EDIT")) {
			return true;
		}

		return false;
	}

	/**
	 * The collection is keyed by the concrete subclass name, so each function keeps its own
	 * filters.
	 */
	public ClsFilterCollection cltCreateFilters() {
		return new ClsFilterCollection(this.getClass().getName());
	}

	/**
	 * Copies the caption, physical table name and entity name from the entity; tableName set here
	 * is used in the generated SQL.
	 */
	protected void setEntity(ClsEntity entity) {
		caption = entity.getStrCaption();
		tableName = entity.getStrPhysicalName();
		entityName = entity.getStrName();
	}

	/**
	* Delete the selected record.
	*/
	public void delete() {
		// Deletes the list row the client sent as cltCurrentRow, matched on its primary-key
		// values, inside one transaction.
		ClsSqlParameters parameters = new ClsSqlParameters();
		EvtDeletion event;

		StringKeyMap<Object> currentRow = inpDTO.getExtraMap("cltCurrentRow");

		// The transaction opens before onBeforeDelete(), so database work in that hook and in
		// onDeleteExecuted() commits or fails together with the DELETE; onAfterDelete() runs after
		// the commit.
		database.beginTransaction();

		event = new EvtDeletion();
		event.currentRow = currentRow;

		onBeforeDelete(event);

		String sql = "DELETE FROM " + tableName;

		String fieldName;
		String where = "";

		for (Iterator<?> iteField = fields.values().iterator(); iteField.hasNext();) {
			ClsFunctionField field = (ClsFunctionField) iteField.next();

			if (!field.getBlnPrimaryKey()) {
				continue;
			}


			fieldName = field.strFullPhysicalName();
			fieldName = fieldName + " = :" + field.getStrName();
			where += fieldName + " AND ";

			// Key values come from the list row by field name, not from client form components.
			parameters.add(field.getStrName(), currentRow.get(field.getStrName()));
		}

		// Having no parameters means no field is a primary key; the exception stops a DELETE
		// without a WHERE clause.
		if (parameters.intGetSize() == 0) {
			String strMessage = "There is no item set as primary key.";
			strMessage += "\n" + "Table name: " + tableName;

			throw new AppException(strMessage);
		}

		where = " WHERE " + where.substring(0, where.length() - 5);
		sql = sql + where;

		IntPreparedStatement statement = database.objGetPreparedUpdate(sql, parameters);

		database.executeUpdate(statement);

		onDeleteExecuted(event);

		database.commitTransaction();

		onAfterDelete(event);
	}

	/**
	 * Runs the list query and turns each accepted row into a map of column values. With
	 * intFromRecord 0 or absent, all rows are listed with no page limit; any other value reads one
	 * page starting at that 1-based record, and -1 means the last page.
	 */
	public void fillList() {
		RestitutionManager manager = new RestitutionManager();
		IntPreparedStatement statement;
		IntRecordset recordset;

		EvtAddRecordToList eventAddRecordToList;
		boolean blnPreviousDisabled;
		boolean blnNexDisabled;
		boolean blnInclude;
		boolean blnReadPage;
		int intFromRecord;
		int currentRecord = 0;
		ClsFunctionField field;
		Object value;

		int intRecordsPerPage = overridableSettings.intRecordsPerPage();
		ItemSequence list = new ItemSequence();

		putActiveFilters();

		if (inpDTO.getExtraData().containsKey("intFromRecord")) {
			intFromRecord = inpDTO.getExtraInt("intFromRecord");
		} else {
			intFromRecord = 0;
		}

		// Zero is the first, unpaged request; only a non-zero start turns on page counting and the
		// break below.
		blnReadPage = intFromRecord != 0;

		statement = buildListQuery();

		recordset = database.rcsExecuteQuery(statement, false);
		manager.register(recordset);

		if (blnReadPage) {
			if (intFromRecord == -1) {
				// Jump to the start of the last page: integer division floors. For example, 47
				// records at 10 per page gives (47 - 1) / 10 * 10 + 1 = 41.
				int intMaxRecord = (recordset.intRecordCount() - 1)
						/ intRecordsPerPage * intRecordsPerPage + 1;
				intFromRecord = intMaxRecord;
			}

			if (intFromRecord != 1) {
				// intFromRecord is 1-based and positions are zero-based, so positioning on
				// intFromRecord - 2 makes the next blnNext() land on record intFromRecord.
				recordset.blnAbsolute(intFromRecord - 2);
				blnPreviousDisabled = false;
			} else {
				blnPreviousDisabled = true;
			}

		} else {
			blnPreviousDisabled = true;
		}

		eventAddRecordToList = new EvtAddRecordToList();

		while (recordset.blnNext()) {
			if (blnReadPage) {
				// The count includes rows the include hook later rejects, so a page ends after
				// intRecordsPerPage rows read, not intRecordsPerPage rows shown.
				currentRecord++;
			}

			blnInclude = onBlnIncludeRecord(recordset);

			if (!blnInclude) {
				continue;
			}
			StringKeyMap<Object> record = new StringKeyMap<Object>();

			for (Iterator<ClsFunctionField> iteField = fields.values()
					.iterator(); iteField.hasNext();) {
				field = (ClsFunctionField) iteField.next();

				if (!field.getBlnCreateColumn()) {
					continue;
				}

				value = field.objListValue(recordset);
				record.add(field.getStrName(), value);
			}

			eventAddRecordToList.recordset = recordset;
			eventAddRecordToList.values = record;

			onAddRecordToList(eventAddRecordToList);

			list.add(record);

			if (blnReadPage && currentRecord == intRecordsPerPage) {
				break;
			}

		}

		// Next is disabled when nothing was listed or the recordset ran past its last row.
		blnNexDisabled = (list.size() == 0) || (recordset.blnAfterLast());

		outDTO.setExtraValue("blnPreviousDisabled", blnPreviousDisabled);
		outDTO.setExtraValue("blnNexDisabled", blnNexDisabled);
		// Sends back the resolved start, so a -1 request returns the actual first record of the
		// last page.
		outDTO.setExtraValue("intFromRecord", intFromRecord);
		outDTO.setFormValue("tblList", list);

		EvtAfterFillList eventAfterFillList = new EvtAfterFillList();
		eventAfterFillList.list = list;
		onAfterFillList(eventAfterFillList);

		manager.dispose();
	}

	/**
	* put the form data in the output.
	*/
	public void formData() {
		// Builds the form descriptor from the field definitions and names it with the caption.
		GroupSet groupSet = new GroupSet();

		groupSet.setItems(buildFormFields());
		groupSet.setName(caption);

		outDTO.setExtraValue("objFormData", groupSet);
	}

	/**
	 * Lets onCreateListQuery() adjust the query first, then builds "SELECT list FROM table joins
	 * WHERE 1 = 1 [AND condition] ORDER BY order" unless a custom query was supplied.
	 */
	protected IntPreparedStatement buildListQuery() {
		IntPreparedStatement statement;
		ClsSqlParameters parameters = new ClsSqlParameters();
		String selectList;
		String where;
		EvtCreateListQueryEvent event;

		event = new EvtCreateListQueryEvent();
		event.parameters = parameters;

		onCreateListQuery(event);

		String strQuery;

		if (StringUtil.hasText(event.customQuery)) {
			strQuery = event.customQuery;
		} else {
			selectList = "SELECT " + buildSelectList()
					+ event.extraSelectColumns;
			strQuery = selectList;
			strQuery += " FROM " + tableName;
			strQuery += buildJoins();
			strQuery += event.extraJoins;

			where = " WHERE 1 = 1";

			if (!event.extraCondition.equals("")) {
				where = where + " AND " + event.extraCondition;
			}

			strQuery += where;
			strQuery +=  " ORDER BY " + buildOrderBy();
		}

		statement = database.objGetPreparedQuery(strQuery, parameters);

		return statement;
	}

	public boolean getBlnAdd() {
		return blnAdd;
	}

	public boolean getBlnDelete() {
		return blnDelete;
	}

	public boolean getBlnUpdate() {
		return blnUpdate;
	}

	public boolean getBlnView() {
		return blnView;
	}

	public String getStrEntityName() {
		return entityName;
	}

	public String getStrTableName() {
		return tableName;
	}

	/**
	 * Runs the base initialization, then onInitialize(), then configure(), so the hook runs before
	 * the subclass defines its table and fields.
	 */
	@Override
	public void init() {
		super.init();

		onInitialize();

		configure();
	}

	/**
	* initialize information for insert a new record.
	*/
	public void initInsert() {
		loadDataSets();

		onInitInsert();
	}

	/**
	* initialize information to list the records.
	*/
	public void initList() {
		ClsOverridableSettings settings = ClsOverridableSettings
				.getObjInstance();

		settings.setSecurityFunction(this);
		putListDataDto();

		loadFilters();

		onInitList();
	}

	/**
	 * Reads the value for the field from the row map by the field's name.
	 */
	public Object objGetValueFromList(ClsFunctionField field,
			StringKeyMap currentRow) {
		return currentRow.get(field.getStrName());
	}

	/**
	* retrieve a record given its primary key.
	*/
	public void retrieveData() {
		// Reads the selected row, copies its column values into each field's client component and
		// then loads foreign descriptions and option lists, which read those form values. With
		// version control the stored version is sent to the client for the later stale check.
		RestitutionManager restitutionManager = new RestitutionManager();

		IntPreparedStatement statement = buildSelectCurrentRow();

		IntRecordset recordset = database.rcsExecuteQuery(statement, true);
		restitutionManager.register(recordset);

		for (ClsFunctionField field : fields.values()) {
			field.setClientComponentValue(recordset);
		}

		loadForeignDescriptions();
		loadDataSets();

		if (hasVersionControl()) {
			outDTO.setFormValue(versionFieldName, recordset.strGet(versionColumn));
		}

		onRetrieveData(recordset);

		restitutionManager.dispose();
	}

	/**
	 * Validates outside the transaction, then writes the row and runs the hooks in order:
	 * onBeforeSave(), the statement, onEndInsert() or onEndUpdate(), onBeforeCommit(), commit,
	 * then onInsertCommitted() or onUpdateCommitted().
	 */
	public void save() {
		IntPreparedStatement statement;

		ClsUpdateMaker updateMaker = new ClsUpdateMaker();

		validate();

		database.beginTransaction();

		onBeforeSave();

		if (blnInsert()) {
			statement = buildInsertStatement(updateMaker);
		} else {
			statement = buildUpdateStatement(updateMaker);
		}

		database.executeUpdate(statement);

		if (blnInsert()) {
			onEndInsert();
		} else {
			onEndUpdate();
		}

		onBeforeCommit();

		database.commitTransaction();

		if (blnInsert()) {
			onInsertCommitted();
		} else {
			onUpdateCommitted();
		}

		outDTO.setExtraValue("strMessage", Translator.translate("Save successful"));

		if (blnInsert()) {
			// Read after the commit and only for inserts, so the client can learn a generated key.
			int intLastAutoincrement = database.intGetLastAutoincrementUsed();

			outDTO.setExtraValue("intLastAutoincrement", intLastAutoincrement);
		}

	}

	/**
	* save the current settings set by the user (column order, filters, etc)
	* for future use.
	*/
	public void saveSettings() {
		ClsFilterCollection filters = cltCreateFilters();

		String identifier = this.getClass().getName()
				+ "_strSelectedPredefinedOrder";
		String strSelectedPredefinedOrder = inpDTO
				.getExtraString("strSelectedPredefinedOrder");

		taskReceptor.saveUserSetting(identifier,
				strSelectedPredefinedOrder);

		filters.update();
		filters.save();

		fields.update();
		fields.save();
	}

	public void setBlnAdd(boolean blnAdd) {
		this.blnAdd = blnAdd;
	}

	public void setBlnDelete(boolean blnDelete) {
		this.blnDelete = blnDelete;
	}

	public void setBlnUpdate(boolean blnUpdate) {
		this.blnUpdate = blnUpdate;
	}

	public void setBlnView(boolean blnView) {
		this.blnView = blnView;
	}

	/**
	* Validate the current record before being inserted or altered.
	*/
	public void validate() {
		if (inpDTO.getFormString("hdnState").equals("ADD")) {
			checkItemNotExists();
		} else {
			checkStaleVersion();
		}

		validateForeignFields();
	}

	/**
	* configure the function; called from init().
	*/
	protected abstract void configure();

	/**
	* Export the records.
	*/
	public void export() {
	}

	public void exportListContent() {
	}

	protected void onAddRecordToList(EvtAddRecordToList event) {
	}

	protected void onAfterDelete(EvtDeletion event) {
	}

	protected void onAfterFillList(EvtAfterFillList event) {
	}

	protected void onInsertCommitted() {
	}

	protected void onUpdateCommitted() {
	}

	/**
	 * Identity by default; subclasses may override to convert a client value for the field.
	 */
	public Object objConvertFromClient(ClsFunctionField field, Object value) {
		return value;
	}

	public Object objConvertToClient(ClsFunctionField field, Object value) {
		return value;
	}

	/**
	* called at the start of the insert statement creation.
	*/
	public void onBeginInsertStatementCreation() {
	}

	/**
	* returns true if the selected record must be included in the returned set
	* of records. It might be used to exclude some records based on a complex
	* condition (not implemented by this class)
	*/
	public boolean onBlnIncludeRecord(IntRecordset recordset) {
		// Called for every row read in fillList(); returning false skips the row but still counts
		// it toward the page size.
		return true;
	}

	protected void onEndInsert() {
	}

	public void onEndUpdate() {
	}

	protected void onInitInsert() {
	}

	/**
	* @param record the record
	* @param field the field
	* @return the object to be displayed. This method is to be used to provide
	*         custom logic (based on the current record values) to determine
	*         the value that is to be displayed. The default implementation
	*         returns null.
	*/
	public ClsFunction.ClsListValue onObjListValue(IntRecordset record, ClsFunctionField field) {
		return null;
	}

	protected void onRetrieveData(IntRecordset recordset) {
	}

	/**
	* called before deleting the record.
	*/
	protected void onBeforeDelete(EvtDeletion event) {
	}

	/**
	* called to print the records.
	*/
	public void print() {
	}

	protected void onBeforeSave() {
	}

	protected void onBeforeUpdate() {
	}

	protected void onCreateListQuery(EvtCreateListQueryEvent event) {
	}

	/**
	* Converts a client value to database value.
	*
	* @param field the field to built the value for.
	* @return the default implementation always returns null.
	*/
	public String strClientToDatabaseValue(ClsFunctionField field) {
		return null;
	}

	/**
	* @param field the field
	* @param recordset the recordset
	* @return the object to be displayed. This method is to be used to provide
	*         custom logic (based on the current recordset values) to determine
	*         the value that is to be displayed. The default implementation
	*         returns null.
	*/
	public String strListValue(ClsFunctionField field, IntRecordset recordset) {
		return null;
	}

	protected void onDeleteExecuted(EvtDeletion event) {
	}

	protected void onBeforeCommit() {
	}

	protected void onBuildStatement(ClsUpdateMaker updateMaker) {
	}

	protected void onInitialize() {
	}

	protected void onInitList() {
	}
}
