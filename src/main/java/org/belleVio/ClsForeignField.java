/*
 * Looks up a code and description pair in a database table for one form field. It builds a single
 * SQL query in three modes: validating the field's code, filling a help listing from its code or
 * typed text, or loading every row as option items. setCltValues must run before setComponentName,
 * which picks the CellValue that the checks read. Extra tables, conditions, fields and keys are
 * set through setters, and all of them flow into buildQuery, which also fills the shared
 * objSqlParameters. A preset objSql replaces the built query for option lists and help.
 */
package org.belleVio;

import app.collection.StringKeyMap;
import app.collection.TypedMap;
import app.error.ValidationException;
import web.form.CellValue;
import web.form.ItemSequence;
import web.form.OptionItem;
import web.form.OptionList;
import web.form.PageContext;
import app.core.i18n.Translator;
import app.report.resources.RestitutionManager;
import app.core.text.StringUtil;

import java.util.Map;

import org.belleVio.database.ClsLocalDatabase;
import org.belleVio.database.entities.ClsEntity;
import org.belleVio.database.entities.ClsEntityField;
import org.belleVio.database.preparedStatement.ClsSqlParameters;
import org.belleVio.database.preparedStatement.IntPreparedStatement;
import org.belleVio.database.recordset.IntRecordset;

public class ClsForeignField
{
	/**
	 * Form values keyed by component name; setComponentName reads the field's CellValue from this
	 * map, so it must be set first.
	 */
	protected StringKeyMap			cltValues;

	protected ClsTaskReceptor				taskReceptor;
	protected ClsLocalDatabase				database;
	protected ClsOverridableSettings		overridableSettings;
	protected PageContext					outputDto;
	/**
	 * The form cell being checked; it stays null when setComponentName finds no matching key, and
	 * a null cell counts as empty.
	 */
	protected CellValue						  component;

	protected String							codeField		= "";
	protected String							descriptionField	= "";
	protected String							imageField		= "";
	protected String							tableName		= "";
	protected String							extraConditions	= "";
	/**
	 * Named parameters collected by buildQuery for :objCode and :objDescription and passed with
	 * the SQL to the prepared query.
	 */
	protected ClsSqlParameters					objSqlParameters	= new ClsSqlParameters();
	protected String							order			= "";
	protected boolean							numericCode		= false;
	protected String							title			= "";

	/**
	 * Maps an attribute name to a column expression; it is null until createExtraKeyContainer
	 * runs, and each value is added as a selected column.
	 */
	protected StringKeyMap<String>			extraKeys		= null;

	protected String							extraFields		= "";
	/**
	 * Appended directly after the table name with no separator, so it needs its own leading space
	 * and join keyword.
	 */
	protected String							extraTables		= "";

	/**
	 * When set, objCreateDataSet and retrieveHelp run this statement instead of building one.
	 */
	protected IntPreparedStatement				objSql			= null;
	/**
	 * Help paging start: 0 shows all rows, -1 asks for the last page, and n starts the page at the
	 * nth record, counting from 1.
	 */
	protected int								intFromRecord	= 0;

	protected String							componentName	= "";

	private boolean								required		= false;

	/**
	 * Label of the leading null-valued option that objCreateDataSet adds when the field is not
	 * required.
	 */
	private String								emptyLabel		= Translator.translate("(Deselected)");

	public ClsForeignField()
	{
		initDependencies();
	}

	/**
	 * Looks up both fields on the entity by the given names and keeps their physical names; the
	 * entity's physical name becomes the table and its caption the title.
	 */
	public ClsForeignField(ClsEntity thisEntity, String codeField, String descriptionField)
	{
		ClsEntityField mobjField = thisEntity.objGetField(codeField);
		ClsEntityField mobjField2 = thisEntity.objGetField(descriptionField);

		initDependencies();

		this.tableName = thisEntity.getStrPhysicalName();
		this.title = thisEntity.getStrCaption();

		this.codeField = mobjField.getMstrPhysicalName();
		this.descriptionField = mobjField2.getMstrPhysicalName();
	}

	/**
	 * Empty means no cell, a null value, or a String value that StringUtil.isEmpty accepts; a
	 * value of any other type counts as filled.
	 */
	private boolean isEmptyValue()
	{
		if (component == null) return true;
		if (component.getValue() == null) return true;
		if (component.getValue() instanceof String) return StringUtil.isEmpty((String) component.getValue());

		return false;
	}

	private IntPreparedStatement buildHelpQuery()
	{
		return buildQuery(EnmQueryType.HELP);
	}

	/**
	 * Columns come out in a fixed order: code, description, image, extra keys, then extra fields.
	 * retrieveHelp relies on code and description coming first.
	 */
	private IntPreparedStatement buildQuery(EnmQueryType type)
	{
		String strSql = "SELECT DISTINCT " + this.tableName + "." + this.codeField;
		if (!this.descriptionField.equals("")) strSql += ", " + this.tableName + "." + this.descriptionField;

		if (!this.imageField.equals("")) strSql += ", " + this.imageField;

		if (extraKeys != null)
		{
			for (String element : extraKeys.values())
			{
				String el = element;
				strSql += ", " + el;
			}
		}

		if (!this.extraFields.equals("")) strSql += ", " + this.extraFields;

		strSql += " FROM " + this.tableName;

		if (!this.extraTables.equals("")) strSql += this.extraTables;

		// Keyword that joins the next condition to the query
		String strConnector = " WHERE ";
		if (!this.extraConditions.equals(""))
		{
			strSql += " WHERE " + this.extraConditions;
			strConnector = " AND ";
		}

		// VALIDATION always filters on the cell's value; FULL_DATA_SET adds no filter beyond
		// extraConditions.
		if (type == EnmQueryType.VALIDATION)
		{
			strSql += strConnector + this.tableName + "." + this.codeField + " = :objCode";
			this.objSqlParameters.add("objCode", this.component.getValue());
		}
		else if (type == EnmQueryType.HELP)
		{
			// With only a code, the help filters on the exact code; with only typed text, it
			// filters on the description. For example, the text ab becomes the pattern %AB%,
			// matched against the upper-cased description. When both or neither are set, no filter
			// is added.
			boolean blnEmpty = StringUtil.isEmpty(this.component.getText().trim());

			if (!isEmptyValue() && blnEmpty)
			{
				strSql += strConnector + this.tableName + "." + this.codeField + " = :objCode";
				this.objSqlParameters.add("objCode", this.component.getValue());
			}
			else if (isEmptyValue() && !blnEmpty && !this.descriptionField.equals(""))
			{
				strSql += strConnector + this.database.strUpperFunction() + "(";
				strSql += this.tableName + "." + this.descriptionField + ") LIKE :objDescription";
				this.objSqlParameters.add("objDescription", "%" + this.component.getText().toUpperCase() + "%");
			}
		}

		strSql += " ORDER BY ";
		// An explicit order wins; otherwise rows sort by description, or by code when there is no
		// description.
		if (this.order.equals(""))
		{
			if (!this.descriptionField.equals("")) strSql += this.tableName + "." + this.descriptionField;

			else strSql += this.tableName + "." + this.codeField;
		}
		else strSql += this.order;

		IntPreparedStatement stmSql = this.database.objGetPreparedQuery(strSql, this.objSqlParameters);

		return stmSql;
	}

	private IntPreparedStatement buildValidationQuery()
	{
		return buildQuery(EnmQueryType.VALIDATION);
	}

	/**
	 * Takes the current shared instances, so they must exist before construction; both
	 * constructors call this.
	 */
	private void initDependencies()
	{
		this.taskReceptor = ClsTaskReceptor.getObjInstance();

		this.outputDto = this.taskReceptor.getObjOutDTO();

		this.database = ClsLocalDatabase.getObjInstance();

		this.overridableSettings = ClsOverridableSettings.getObjInstance();
	}

	/**
	 * createExtraKeyContainer must run first, because extraKeys starts as null.
	 */
	public void addExtraKey(String strKey, String strPhysicalName)
	{
		this.extraKeys.add(strKey, strPhysicalName);
	}

	public void createExtraKeyContainer()
	{
		this.extraKeys = new StringKeyMap<String>();
	}

	public boolean getBlnNumericCode()
	{
		return this.numericCode;
	}

	public boolean getBlnRequired()
	{
		return this.required;
	}

	public StringKeyMap getCltValues()
	{
		return this.cltValues;
	}

	public int getIntFromRecord()
	{
		return this.intFromRecord;
	}

	public IntPreparedStatement getObjSql()
	{
		return this.objSql;
	}

	public ClsSqlParameters getObjSqlParameters()
	{
		return this.objSqlParameters;
	}

	public String getStrCodeField()
	{
		return this.codeField;
	}

	public String getStrDescriptionField()
	{
		return this.descriptionField;
	}

	public String getStrEmptyLabel()
	{
		return this.emptyLabel;
	}

	public String getStrExtraConditions()
	{
		return this.extraConditions;
	}

	public String getStrExtraFields()
	{
		return this.extraFields;
	}

	public String getStrExtraTables()
	{
		return this.extraTables;
	}

	public String getStrImageField()
	{
		return imageField;
	}

	public String getStrOrder()
	{
		return this.order;
	}

	public String getStrTableName()
	{
		return this.tableName;
	}

	public String getStrTitle()
	{
		return this.title;
	}

	/**
	 * Create an {@link OptionList} data set.
	 * 
	 * @param existingDataSet
	 *            optional data set to append
	 * @return the filled data set
	 */
	public OptionList objCreateDataSet(OptionList existingDataSet)
	{
		IntRecordset rcs;
		RestitutionManager objRestitutionManager = new RestitutionManager();

		// A preset statement is used as it is; otherwise every row that matches extraConditions is
		// loaded.
		IntPreparedStatement stm = objSql;
		if (stm == null) stm = buildQuery(EnmQueryType.FULL_DATA_SET);

		rcs = this.database.rcsExecuteQuery(stm, false, objRestitutionManager);

		OptionList result;
		if (existingDataSet != null) result = existingDataSet;
		else result = new OptionList();

		// An optional field gets a first item with a null value and emptyLabel, and each extra key
		// attribute is set to null so this item has the same shape as the data items.
		if (!required)
		{
			OptionItem item = result.addItem(null, emptyLabel);

			if (extraKeys != null)
			{
				item.clearAttributes();
				for (String strKey : extraKeys.keySet())
				{
					item.setAttribute(strKey, null);
				}
			}
		}

		// Declared outside the loop, so when there is no description field every label stays
		// empty.
		String strDesc = "";
		while (rcs.blnNext())
		{
			Object value;
			// Codes are read as int or String depending on numericCode, so option values keep that
			// type.
			if (this.numericCode) value = rcs.intGet(this.codeField);

			else value = rcs.strGet(this.codeField);

			if (!this.descriptionField.equals("")) strDesc = rcs.strGet(this.descriptionField);

			OptionItem item = result.addItem(value, strDesc);

			// The image column's value is stored in the item's key.
			if (!this.imageField.equals("")) item.key = rcs.strGet(this.imageField);

			if (extraKeys != null)
			{
				item.clearAttributes();
				for (Map.Entry<String, String> keyEntry : extraKeys.entrySet())
				{
					item.setAttribute(keyEntry.getKey(), rcs.objGet(keyEntry.getValue()));
				}
			}
		}

		// Disposed only after all rows are read, because the query ran under this manager.
		objRestitutionManager.dispose();

		return result;
	}

	/**
	 * An empty cell returns hasNoValue without running a query. Otherwise objValidate(true) throws
	 * unless exactly one row matches, and the description is read from that row.
	 */
	public ClsDescription objGetDescription()
	{
		ClsDescription result = new ClsDescription();

		if (isEmptyValue())
		{
			result.hasNoValue = true;
			return result;
		}

		ClsValidationInformation info = objValidate(true);

		result.text = info.recordset.strGet(descriptionField);
		result.recordset = info.recordset;

		return result;
	}

	/**
	 * Exactly one matching row is valid, and an empty cell is valid with no recordset. Duplicates
	 * give the message "not valid" and no match gives "does not exist"; the message is thrown when
	 * blnThrowException is true, otherwise the result is returned with valid false.
	 */
	public ClsValidationInformation objValidate(boolean blnThrowException)
	{
		ClsValidationInformation result = new ClsValidationInformation();
		IntPreparedStatement stmSql;
		int intCount = 0;

		if (this.isEmptyValue())
		{
			result.valid = true;
			return result;
		}

		stmSql = this.buildValidationQuery();
		result.recordset = this.database.rcsExecuteQuery(stmSql, false);
		while (result.recordset.blnNext())
		{
			intCount++;

			if (intCount > 1)
			{
				if (blnThrowException)
				{
					String s = Translator.translate("The code inserted for the field [");
					s += this.title + Translator.translate("] is not valid.");

					throw new ValidationException(s);
				}
				else
				{
					return result;
				}
			}
		}

		if (intCount == 0)
		{
			if (blnThrowException)
			{
				String s = Translator.translate("The code inserted for the field [");
				s += this.title + Translator.translate("] does not exist.");
				throw new ValidationException(s);
			}
			else
			{
				return result;
			}
		}

		// Steps back onto the single row, because the loop left the cursor past it; callers can
		// then read its columns.
		result.recordset.blnPrevious();
		result.valid = true;
		return result;
	}

	/**
	 * Runs the help query and publishes one page of rows, the paging flags and the title as extra
	 * output values.
	 */
	public void retrieveHelp()
	{
		boolean blnPreviousDisplayed = true;
		boolean blnNextDisplayed;
		int intPageSize = this.overridableSettings.intRecordsPerPage();
		int intCurrentRecord = 0;
		ItemSequence cltDataSet = new ItemSequence();
		boolean blnIgnorePaging = this.intFromRecord == 0;

		IntPreparedStatement stm = this.objSql;
		if (stm == null) stm = buildHelpQuery();

		boolean blnDescriptionAvailable = !this.descriptionField.equals("");

		// Query columns are numbered from 1: with a description, columns 1 and 2 hold code and
		// description, so extra data starts at column 3; without one, it starts at column 2.
		int intColumnAdjustment;
		if (blnDescriptionAvailable) intColumnAdjustment = 2;

		else intColumnAdjustment = 1;

		IntRecordset rcs = this.database.rcsExecuteQuery(stm, false);

		if (!blnIgnorePaging)
		{
			// -1 asks for the last page
			if (this.intFromRecord == -1)
			{
				// For example, with 250 rows and 100 per page, (250 - 1) / 100 = 2, times 100 = 200,
				// plus 1 = 201, the first record of the last page.
				this.intFromRecord = (rcs.intRecordCount() - 1) / intPageSize;
				this.intFromRecord *= intPageSize;
				this.intFromRecord += 1;
			}

			// True only on the first page; the value is sent as blnPreviousDisabled.
			blnPreviousDisplayed = this.intFromRecord == 1;

			// Positions are zero-based: the row before the page's first record, so that blnNext
			// lands on it.
			if (!blnPreviousDisplayed) rcs.blnAbsolute(this.intFromRecord - 2);
		}

		while (rcs.blnNext())
		{
			if (!blnIgnorePaging)
			{
				intCurrentRecord++;
				// The counter is checked before the row is added, so a page holds at most
				// intPageSize rows.
				if (intCurrentRecord > intPageSize) break;
			}

			StringKeyMap<Object> rec = new StringKeyMap<Object>();

			// Rows are keyed Codigo and Descripcion for the output table, and values are read as
			// strings even when the code is numeric.
			rec.add("Codigo", rcs.strGet(this.codeField));
			if (blnDescriptionAvailable) rec.add("Descripcion", rcs.strGet(this.descriptionField));

			TypedMap objExtraFields = new StringKeyMap<Object>();
			// Every column after code and description, such as the image and extra keys, goes into
			// cltExtraData under its column name.
			for (int k = intColumnAdjustment + 1; k <= rcs.intColumnCount(); k++)
			{
				String strFieldName = rcs.strColumnName(k);

				objExtraFields.add(strFieldName, rcs.strGet(k));
			}

			rec.add("cltExtraData", objExtraFields);

			cltDataSet.add(rec);
		}

		// True when the page is empty or the rows ran out, as opposed to stopping at the page
		// limit. For example, 250 rows read from record 201 reach the end after 50 rows.
		blnNextDisplayed = cltDataSet.size() == 0 || rcs.blnAfterLast();

		this.outputDto.setExtraValue("blnPreviousDisabled", blnPreviousDisplayed);
		this.outputDto.setExtraValue("blnNexDisabled", blnNextDisplayed);
		this.outputDto.setExtraValue("intFromRecord", this.intFromRecord);
		this.outputDto.setExtraValue("objTable", cltDataSet);
		this.outputDto.setExtraValue("strWindowTitle", this.title);

		return;
	}

	public void setBlnNumericCode(boolean blnValue)
	{
		this.numericCode = blnValue;
	}

	public void setBlnRequired(boolean blnValue)
	{
		this.required = blnValue;
	}

	public void setCltValues(StringKeyMap clt)
	{
		this.cltValues = clt;
	}

	/**
	 * Selects the cell to check; an unknown name leaves the previous component, which starts as
	 * null.
	 */
	public void setComponentName(String strComponentName)
	{
		this.componentName = strComponentName;

		if (this.cltValues.containsKey(this.componentName))
		{
			this.component = (CellValue) this.cltValues.get(this.componentName);
		}
	}

	/**
	 * Replaces the option list's data set with one value per extra key, read from the current row
	 * of rcs under the physical name that strGetExtraKeyPhysicalName resolves.
	 */
	public void setExtraKeys(OptionList optList, IntRecordset rcs, StringKeyMap<String> physicalNames)
	{
		if (this.extraKeys == null) return;

		optList.clearDataSet();

		for (Map.Entry<String, String> keyEntry : extraKeys.entrySet())
		{
			String strKey = keyEntry.getKey();
			String value = keyEntry.getValue();
			String strPhysicalName = strGetExtraKeyPhysicalName(strKey, value, physicalNames);
			Object objValue = rcs.objGet(strPhysicalName);

			optList.dataSet.add(strKey, objValue);
		}
	}

	public void setIntFromRecord(int inValue)
	{
		this.intFromRecord = inValue;
	}

	public void setObjSql(IntPreparedStatement stmValue)
	{
		this.objSql = stmValue;
	}

	/**
	 * @param objSqlParameters
	 *            the objSqlParameters to set
	 */
	public void setObjSqlParameters(ClsSqlParameters objSqlParameters)
	{
		this.objSqlParameters = objSqlParameters;
	}

	public void setStrCodeField(String strValue)
	{
		this.codeField = strValue;
	}

	public void setStrDescriptionField(String strValue)
	{
		this.descriptionField = strValue;
	}

	/**
	 * Empty item text for an optional field.
	 * 
	 * @param strValue
	 *            the label of the empty item
	 */
	public void setStrEmptyLabel(String strValue)
	{
		this.emptyLabel = strValue;
	}

	public void setStrExtraConditions(String strValue)
	{
		this.extraConditions = strValue;
	}

	public void setStrExtraFields(String strValue)
	{
		this.extraFields = strValue;
	}

	public void setStrExtraTables(String strValue)
	{
		this.extraTables = strValue;
	}

	public void setStrImageField(String strValue)
	{
		this.imageField = strValue;
	}

	public void setStrOrder(String strValue)
	{
		this.order = strValue;
	}

	public void setStrTableName(String strValue)
	{
		this.tableName = strValue;
	}

	public void setStrTitle(String strValue)
	{
		this.title = strValue;
	}

	/**
	 * Uses the override map's entry for strKey when it has one, otherwise the given value; a null
	 * map always yields the value.
	 */
	public String strGetExtraKeyPhysicalName(String strKey, String value, StringKeyMap<String> physicalNames)
	{
		String result;

		if (physicalNames == null) return value;

		if (physicalNames.containsKey(strKey))
			result = physicalNames.get(strKey);

		else
			result = value;

		return result;
	}

	/**
	 * Result of objGetDescription; for a filled cell the recordset stays on the matched row.
	 */
	public class ClsDescription
	{
		public String			text			= "";
		public IntRecordset		recordset;
		public boolean			hasNoValue		= false;
	}

	/**
	 * valid starts false, and recordset is null when the cell was empty.
	 */
	public class ClsValidationInformation
	{
		public boolean			valid			= false;
		public IntRecordset		recordset;
	}

	private enum EnmQueryType
	{
		HELP,
		VALIDATION,
		FULL_DATA_SET
	}
}
