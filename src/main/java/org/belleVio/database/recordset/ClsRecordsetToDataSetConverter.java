package org.belleVio.database.recordset;

import app.collection.StringKeyMap;
import web.form.OptionItem;
import web.form.OptionList;

import java.util.Map;

/**
 * Converts a recordset to a data set. To do this you will need to specify a value field and a label field.
 * An image field may also be provided. All the extra value fields or extra key value pairs are optional
 */
public class ClsRecordsetToDataSetConverter {

	/** Internal fields */

	// Recordset to iterate
	private final IntRecordset recordset;

	// Field name used for values in the data set
	private String strValueField;

	// Field name for the values' label
	private String strLabelField;

	// Value type
	private IntRecordset.EnmFieldType ienValueType = null;

	// Field used for the image, if any
	private String strImageField = null;

	// Extra property values
	private StringKeyMap<String> cltExtraValues = null;

	// Extra key valued pairs, added as attributes
	private StringKeyMap<String> cltExtraKeyValues = null;

	/**
	 * Overloaded constructor
	 */
	public ClsRecordsetToDataSetConverter(IntRecordset prmRecordset) {
		super();
		this.recordset = prmRecordset;
	}

	/** Auxiliary methods */

	/**
	 * Adds the extra attributes, if the are defined, to the dataset item
	 */
	private void fillExtraKeyValues(OptionItem poItem) {
		// Do nothing, if no extra values are set
		if (this.cltExtraKeyValues == null) {
			return;
		}
		// Otherwise fill the value
		poItem.clearAttributes();
		for (Map.Entry<String, String> entry : this.cltExtraKeyValues.entrySet()) {
			final String strKey = entry.getKey();
			final String strField = entry.getValue();
			// The map value is the column name; the map key is the attribute name. Values are read
			// from the current row with the cursor's own type.
			poItem.setAttribute(strKey, this.recordset.objGet(strField));
		}
	}

	/**
	 * Adds the extra properties, if the are defined, to the dataset item
	 */
	private void fillExtraValues(OptionItem poItem) {
		// Do nothing, if no extra values are set
		if (this.cltExtraValues == null) {
			return;
		}
		// Otherwise fill the value
		poItem.clearProperties();
		for (Map.Entry<String, String> entry : this.cltExtraValues.entrySet()) {
			final String strKey = entry.getKey();
			final String strField = entry.getValue();
			poItem.setProperty(strKey, this.recordset.objGet(strField));
		}
	}

	/** Getters y setters */
	public StringKeyMap<String> getCltExtraKeyValues() {
		return this.cltExtraKeyValues;
	}

	public StringKeyMap<String> getCltExtraValues() {
		return this.cltExtraValues;
	}

	public IntRecordset.EnmFieldType getIenValueType() {
		return ienValueType;
	}

	public String getStrImageField() {
		return strImageField;
	}

	public String getStrLabelField() {
		return strLabelField;
	}

	public String getStrValueField() {
		return strValueField;
	}

	/**
	 * The actual conversion occurs here
	 */
	public OptionList objConvert() {
		Object objValue = null;
		String strLabel = null;
		String strImageName = null;

		// Iterates over the recordset, adding each item to the options list
		OptionItem loItem = null;
		// The first item is read from the row the cursor is on now, before any move. So the
		// recordset must already be on a valid row. Rows before it are left out.
		OptionList loOptionList = new OptionList();
		do {
			objValue = this.recordset.objGet(strValueField, ienValueType);
			strLabel = this.recordset.strGet(strLabelField);
			strImageName = null;
			if (this.strImageField != null) {
				strImageName = this.recordset.strGet(this.strImageField);
			}
			// The label and image are read as strings. The value uses ienValueType, so a null type
			// gives a null key.
			loItem = loOptionList.addKeyedItem(objValue, strLabel, strImageName);
			// Fills the extra property values and the extra attributes
			this.fillExtraValues(loItem);
			this.fillExtraKeyValues(loItem);
		} while (this.recordset.blnNext());
		return loOptionList;
	}

	/** Internal setter used when creating the converter */
	public void setCltExtraKeyValues(StringKeyMap<String> cltExtraKeyValues) {
		this.cltExtraKeyValues = cltExtraKeyValues;
	}

	public void setCltExtraValues(StringKeyMap<String> cltExtraValues) {
		this.cltExtraValues = cltExtraValues;
	}

	public void setIenValueType(IntRecordset.EnmFieldType ienValueType) {
		this.ienValueType = ienValueType;
	}

	public void setStrImageField(String strImageField) {
		this.strImageField = strImageField;
	}

	public void setStrLabelField(String strLabelField) {
		this.strLabelField = strLabelField;
	}

	public void setStrValueField(String strValueField) {
		this.strValueField = strValueField;
	}

}
