/*
 * Wraps an Android Cursor from a local SQLite query behind the IntRecordset interface, giving
 * typed reads by column name or by zero-based position plus cursor movement. Name-based getters
 * resolve the position through columnIndex and then delegate to the position-based ones. The
 * nullable "Obj" and "Nll" variants test isNull first, so SQL NULL comes back as Java null instead
 * of a zero or empty value. Most cursor calls catch SQLException and rethrow it as an AppException
 * whose message carries the query text stored by setStrQuery. The objCreateDataSet overloads hand
 * this recordset to ClsRecordsetToDataSetConverter, which reads from the current row forward.
 */
package org.belleVio.database.recordset;

import android.database.Cursor;
import android.database.SQLException;

import app.collection.StringKeyMap;
import lib.app.util.date.DateParser;
import app.error.AppException;
import app.error.ErrorReporter;
import web.form.OptionList;

import java.util.Date;

/**
 * Implements the interface for a recordset built over a local database
 * Check the meaning of each of the columns in the interface javadoc
 */
public class ClsLocalRecordset implements IntRecordset {
	// Holds the local android recordset returned by the local sql call
	private final Cursor cursor;
	// The query that was used to generate this recordset
	private String strQuery;

	/** Field-based constructor */
	public ClsLocalRecordset(Cursor cursor) {
		super();
		// The cursor reference is kept as given, so closing it through dispose or through the
		// object from getMrcsResultSet affects both; strQuery stays null until setStrQuery is
		// called, and error messages then show "null" for the query.
		this.cursor = cursor;
	}

	/**
	 * Gets the column index from the column name, making it easier to write functional code.
	 * Note: this method can throw runtime. It should be called within a try catch block
	 */
	private int columnIndex(String prmFieldName) {
		// getColumnIndexOrThrow rejects an unknown name with an exception; catching Exception
		// turns it into an AppException that keeps the original as cause and lists the field name,
		// the query and the cause report, so every name-based getter fails this way for a bad
		// column name.
		try {
			return this.cursor.getColumnIndexOrThrow(prmFieldName);
		} catch (Exception e) {
			String strMessage = "Error retrieving a column position for the recordset."
					+ "\n";
			strMessage += "\nField name: " + prmFieldName;
			strMessage += "\n";
			strMessage += "\nQuery used to generate the recordset:";
			strMessage += "\n" + this.strQuery;
			strMessage += "\n" + ErrorReporter.buildCauseReport(e);
			throw new AppException(strMessage, e);
		}
	}

	@Override
	public boolean blnAbsolute(int prmRowNum) {
		// The row number is zero-based; with 3 rows, blnAbsolute(2) lands on the last row and
		// returns true, while blnAbsolute(3) returns false.
		try {
			return this.cursor.moveToPosition(prmRowNum);
		} catch (SQLException e) {
			String strMessage = "Error in ClsLocalRecordset.absolute()" + "\n";
			strMessage += "\nSystem error: ";
			strMessage += "\n" + e.toString();
			strMessage += "\n";
			strMessage += "\nQuery used to retrieve the records:";
			strMessage += "\n" + this.strQuery;
			throw new AppException(strMessage, e);
		}
	}

	/**
	 * True once blnNext has moved the cursor past the last row.
	 */
	@Override
	public boolean blnAfterLast() {
		try {
			return this.cursor.isAfterLast();
		} catch (SQLException e) {
			String strMessage = "Error in ClsLocalRecordset.isAfterLast()." + "\n";
			strMessage += "\nSystem error: ";
			strMessage += "\n" + e.toString();
			strMessage += "\n";
			strMessage += "\nQuery used to retrieve the records:";
			strMessage += "\n" + this.strQuery;
			throw new AppException(strMessage, e);
		}
	}

	/**
	 * True at the position a new cursor starts on, before the first row, until a move is made.
	 */
	@Override
	public boolean blnBeforeFirst() {
		try {
			return this.cursor.isBeforeFirst();
		} catch (SQLException e) {
			String strMessage = "Error in ClsLocalRecordset.isBeforeFirst()." + "\n";
			strMessage += "\nSystem error: ";
			strMessage += "\n" + e.toString();
			strMessage += "\n";
			strMessage += "\nQuery used to retrieve the records:";
			strMessage += "\n" + this.strQuery;
			throw new AppException(strMessage, e);
		}
	}

	/**
	 * Reads the column as a long, narrows it to int and treats any non-zero result as true, so 1
	 * and -1 give true and 0 gives false.
	 */
	@Override
	public boolean blnGet(String prmFieldName) {
		// This is a helper method that does not throw execption directly
		return this.intGet(prmFieldName) != 0;
	}

	@Override
	public boolean blnIsNull(int prmColNum) {
		// Positional null test that each positional nullable getter calls before reading.
		try {
			return this.cursor.isNull(prmColNum);
		} catch (SQLException e) {
			String strMessage = "Error in ClsLocalRecordset.isNull()." + "\n";
			strMessage += "\nIndex number: " + prmColNum;
			strMessage += "\n";
			strMessage += "\nSystem error: ";
			strMessage += "\n" + e.toString();
			strMessage += "\n";
			strMessage += "\nQuery used to retrieve the records:";
			strMessage += "\n" + this.strQuery;
			throw new AppException(strMessage, e);
		}
	}

	/**
	 * Returns false once the cursor moves past the last row; ClsRecordsetToDataSetConverter uses
	 * that false to end its loop.
	 */
	@Override
	public boolean blnNext() {
		try {
			return this.cursor.moveToNext();
		} catch (SQLException e) {
			String strMessage = "Error trying to go forward to the next record in the recordset."
					+ "\n";
			strMessage += "\nSystem error: ";
			strMessage += "\n" + e.toString();
			strMessage += "\n";
			strMessage += "\nQuery used to retrieve the records:";
			strMessage += "\n" + this.strQuery;
			throw new AppException(strMessage, e);
		}
	}

	@Override
	public Boolean blnObjGet(String prmFldName) {
		Boolean mblnVal = null;
		// A SQL NULL column yields null; otherwise blnGet's non-zero rule applies, so a stored 0
		// yields Boolean.FALSE rather than null.
		if (this.blnIsNull(prmFldName)) {
			mblnVal = null;
		} else {
			mblnVal = this.blnGet(prmFldName);
		}
		return mblnVal;
	}

	@Override
	public boolean blnPrevious() {
		try {
			return this.cursor.moveToPrevious();
		} catch (SQLException e) {
			String strMessage = "Error trying to go back to the previous record in the recordset."
					+ "\n";
			strMessage += "\nSystem error: ";
			strMessage += "\n" + e.toString();
			strMessage += "\n";
			strMessage += "\nQuery used to retrieve the records:";
			strMessage += "\n" + this.strQuery;
			throw new AppException(strMessage, e);
		}
	}

	/**
	 * DateParser receives the cursor's string text of the column, read by name through strGet.
	 */
	@Override
	public Date datGet(String prmFldName) {
		return DateParser.parse(this.strGet(prmFldName));
	}

	@Override
	public Date datNllGet(String prmFldName) {
		Date mdatVal = null;
		// NULL is tested first, so DateParser is only reached for a column that holds a value.
		if (this.blnIsNull(prmFldName)) {
			mdatVal = null;
		} else {
			mdatVal = this.datGet(prmFldName);
		}
		return mdatVal;
	}

	@Override
	public double dblGet(String prmFldName) {
		// The name is resolved before the read; an unknown name fails inside columnIndex with an
		// AppException, which passes through here because only SQLException is caught.
		try {
			// Double values are native, in android recordset
			return this.cursor.getDouble(this.columnIndex(prmFldName));
		} catch (SQLException e) {
			String strMessage = "Error in ClsLocalRecordset.getDouble()." + "\n";
			strMessage += "\nField name: " + prmFldName;
			strMessage += "\n";
			strMessage += "\nSystem error: ";
			strMessage += "\n" + e.toString();
			strMessage += "\n";
			strMessage += "\nQuery used to retrieve the records:";
			strMessage += "\n" + this.strQuery;
			throw new AppException(strMessage, e);
		}
	}

	@Override
	public Double dblObjGet(String prmFldName) {
		Double mdblVal = null;
		if (this.blnIsNull(prmFldName)) {
			mdblVal = null;
		} else {
			mdblVal = this.dblGet(prmFldName);
		}
		return mdblVal;
	}

	@Override
	public void dispose() {
		// Closes the cursor; isDisposed reports true afterwards.
		this.cursor.close();
	}

	/**
	 * Returns the same cursor this recordset reads from, so moving it through this reference also
	 * changes the row every getter reads.
	 */
	public Cursor getMrcsResultSet() {
		return this.cursor;
	}

	@Override
	public String getStrQuery() {
		return strQuery;
	}

	@Override
	public int intColumnCount() {
		try {
			return this.cursor.getColumnCount();
		} catch (SQLException e) {
			String strMessage = "Error in ClsLocalRecordset.getColumnCount()" + "\n";
			strMessage += "\nSystem error: ";
			strMessage += "\n" + e.toString();
			strMessage += "\n";
			strMessage += "\nQuery used to retrieve the records:";
			strMessage += "\n" + this.strQuery;
			throw new AppException(strMessage, e);
		}
	}

	/**
	 * The long from lngGet is narrowed to its low 32 bits: 5 stays 5, while 4294967301 also
	 * becomes 5.
	 */
	@Override
	public int intGet(String prmFldName) {
		// This is a helper method that does not throw execption directly
		// Notice the cast.
		return (int) this.lngGet(prmFldName);
	}

	@Override
	public Integer intObjGet(String prmFldName) {
		// Same narrowing as intGet, but a SQL NULL column returns null before any value is read.
		if (this.blnIsNull(prmFldName)) {
			return null;
		}
		// Notice the cast.
		return (int) this.lngGet(prmFldName);
	}

	/**
	 * Counts all rows the query returned, whatever the cursor's current position.
	 */
	@Override
	public int intRecordCount() {
		try {
			return this.cursor.getCount();
		} catch (SQLException e) {
			String strMessage = "Error in ClsLocalRecordset.intRecordCount()." + "\n";
			strMessage += "\nSystem error: ";
			strMessage += "\n" + e.toString();
			strMessage += "\n";
			strMessage += "\nQuery used to retrieve the records:";
			strMessage += "\n" + this.strQuery;
			throw new AppException(strMessage, e);
		}
	}

	@Override
	public boolean isDisposed() {
		// True after dispose, or after the cursor was closed through getMrcsResultSet.
		return this.cursor.isClosed() ? true : false;
	}

	/**
	 * Resolves the name and delegates to lngGet(int), where the SQLException wrapping happens.
	 */
	@Override
	public long lngGet(String prmFldName) {
		// This is a helper method that does not throw exception directly
		return this.lngGet(this.columnIndex(prmFldName));
	}

	@Override
	public Long lngObjGet(String prmFldName) {
		// The column index is resolved twice, once inside blnIsNull and once here; an unknown name
		// fails at the first of them.
		if (this.blnIsNull(prmFldName)) {
			return null;
		}
		return this.lngGet(this.columnIndex(prmFldName));
	}

	@Override
	public OptionList objCreateDataSet(String prmValueFld, IntRecordset.EnmFieldType prmValFldTyp, String prmLblFld, String prmImgFld) {
		// The converter reads the row the cursor currently sits on before it first calls blnNext,
		// then advances until blnNext returns false, so the cursor must already be on a valid row
		// and is left past the last one.
		ClsRecordsetToDataSetConverter loConverter = new ClsRecordsetToDataSetConverter(this);
		loConverter.setStrValueField(prmValueFld);
		loConverter.setIenValueType(prmValFldTyp);
		loConverter.setStrLabelField(prmLblFld);
		loConverter.setStrImageField(prmImgFld);
		return loConverter.objConvert();
	}

	/**
	 * The requested type, not the column's stored type, decides the Java class of the result,
	 * through objGet(int, EnmFieldType).
	 */
	@Override
	public Object objGet(String prmFldName, IntRecordset.EnmFieldType prmFldTyp) {
		// This is a helper method that does not throw execption directly
		return this.objGet(this.columnIndex(prmFldName), prmFldTyp);
	}

	/**
	 * The stored query only feeds getStrQuery and the AppException messages built here; it does
	 * not change what the cursor holds.
	 */
	@Override
	public void setStrQuery(String prmQuery) {
		// Notice this is an internal setter, used to track the query for reference
		this.strQuery = prmQuery;
	}

	/**
	 * The column position is zero-based and counts up to intColumnCount minus one.
	 */
	@Override
	public String strColumnName(int prmColNum) {
		try {
			return this.cursor.getColumnName(prmColNum);
		} catch (SQLException e) {
			String strMessage = "Error in ClsLocalRecordset.getColumnName()" + "\n";
			strMessage += "\nSystem error: ";
			strMessage += "\n" + e.toString();
			strMessage += "\n";
			strMessage += "\nQuery used to retrieve the records:";
			strMessage += "\n" + this.strQuery;
			throw new AppException(strMessage, e);
		}
	}

	/**
	 * Returns the cursor's string form of the column found by name; datGet parses this same text.
	 */
	@Override
	public String strGet(String prmFldName) {
		try {
			return this.cursor.getString(this.columnIndex(prmFldName));
		} catch (SQLException e) {
			String strMessage = "Error in ClsLocalRecordset.getString()." + "\n";
			strMessage += "\nField name: " + prmFldName;
			strMessage += "\n";
			strMessage += "\nSystem error: ";
			strMessage += "\n" + e.toString();
			strMessage += "\n";
			strMessage += "\nQuery used to retrieve the records:";
			strMessage += "\n" + this.strQuery;
			throw new AppException(strMessage, e);
		}
	}

	@Override
	public String strNllGet(String prmFldName) {
		String mstrVal = null;
		if (this.blnIsNull(prmFldName)) {
			mstrVal = null;
		} else {
			mstrVal = this.strGet(prmFldName);
		}
		return mstrVal;
	}

	/** Call by position methods  */

	@Override
	public boolean blnGet(int prmColNum) {
		// This is a helper method that does not throw execption directly
		return this.intGet(prmColNum) != 0;
	}

	/**
	 * Same 32-bit narrowing as intGet by name; blnGet by position compares this result with zero.
	 */
	@Override
	public int intGet(int prmColNum) {
		// This is a helper method that does not throw execption directly
		return (int) this.lngGet(prmColNum);
	}

	/**
	 * intGet and blnGet by position both funnel into this read, so they share its error message
	 * with the column number.
	 */
	@Override
	public long lngGet(int prmColNum) {
		try {
			return this.cursor.getLong(prmColNum);
		} catch (SQLException e) {
			String strMessage = "Error in ClsLocalRecordset.getLong()." + "\n";
			strMessage += "\nColumn number: " + Integer.toString(prmColNum);
			strMessage += "\n";
			strMessage += "\nSystem error: ";
			strMessage += "\n" + e.toString();
			strMessage += "\n";
			strMessage += "\nQuery used to retrieve the records:";
			strMessage += "\n" + this.strQuery;
			throw new AppException(strMessage, e);
		}
	}

	@Override
	public Object objGet(int prmColNum, IntRecordset.EnmFieldType prmFldTyp) {
		// BOOLEAN, DOUBLE, INTEGER and LONG go through the null-testing variants and return null
		// for SQL NULL, while DATE and STRING call datGet and strGet directly; any other type
		// value falls through to null.
		if (prmFldTyp == EnmFieldType.BOOLEAN) {
			return this.blnObjGet(prmColNum);
		} else if (prmFldTyp == EnmFieldType.DATE) {
			return this.datGet(prmColNum);
		} else if (prmFldTyp == EnmFieldType.DOUBLE) {
			return this.dblObjGet(prmColNum);
		} else if (prmFldTyp == EnmFieldType.INTEGER) {
			return this.intObjGet(prmColNum);
		} else if (prmFldTyp == EnmFieldType.LONG) {
			return this.lngObjGet(prmColNum);
		} else if (prmFldTyp == EnmFieldType.STRING) {
			return this.strGet(prmColNum);
		} else {
			return null;
		}
	}

	/**
	 * A SQL NULL column yields null; any other stored value goes through blnGet's non-zero rule.
	 */
	@Override
	public Boolean blnObjGet(int prmColNum) {
		Boolean mblnVal = null;
		if (this.blnIsNull(prmColNum)) {
			mblnVal = null;
		} else {
			mblnVal = this.blnGet(prmColNum);
		}
		return mblnVal;
	}

	@Override
	public Date datGet(int prmColNum) {
		return DateParser.parse(this.strGet(prmColNum));
	}

	/**
	 * Tests NULL by position before handing the column text to DateParser.
	 */
	@Override
	public Date datNllGet(int prmColNum) {
		Date mdatVal = null;
		if (this.blnIsNull(prmColNum)) {
			mdatVal = null;
		} else {
			mdatVal = this.datGet(prmColNum);
		}
		return mdatVal;
	}

	/**
	 * A SQL NULL column yields null instead of the cursor's double reading.
	 */
	@Override
	public Double dblObjGet(int prmColNum) {
		Double mdblVal = null;
		if (this.blnIsNull(prmColNum)) {
			mdblVal = null;
		} else {
			mdblVal = this.dblGet(prmColNum);
		}
		return mdblVal;
	}

	/**
	 * Returns null for a SQL NULL column; otherwise the low 32 bits of the stored long, as intGet
	 * does.
	 */
	@Override
	public Integer intObjGet(int prmColNum) {
		Integer mintVal = 0;
		if (this.blnIsNull(prmColNum)) {
			mintVal = null;
		} else {
			mintVal = this.intGet(prmColNum);
		}
		return mintVal;
	}

	/**
	 * A SQL NULL column yields null; otherwise the full 64-bit value with no narrowing.
	 */
	@Override
	public Long lngObjGet(int prmColNum) {
		Long mlngVal = null;
		if (this.blnIsNull(prmColNum)) {
			mlngVal = null;
		} else {
			mlngVal = this.lngGet(prmColNum);
		}
		return mlngVal;
	}

	@Override
	public String strNllGet(int prmColNum) {
		String mstrVal = null;
		if (this.blnIsNull(prmColNum)) {
			mstrVal = null;
		} else {
			mstrVal = this.strGet(prmColNum);
		}
		return mstrVal;
	}

	@Override
	public OptionList objCreateDataSet(String prmValueFld, EnmFieldType prmValFldTyp, String prmLblFld, String prmImgFld,
			StringKeyMap<String> prmCltExtraValues, StringKeyMap<String> prmCltExtraKeyValues) {
		// Works like the four-field overload plus the two maps: each extra-values entry becomes an
		// item property and each extra-key-values entry an item attribute, with the map value
		// naming the recordset column read for every row; a null map leaves that part out.
		ClsRecordsetToDataSetConverter loConverter = new ClsRecordsetToDataSetConverter(this);
		loConverter.setStrValueField(prmValueFld);
		loConverter.setIenValueType(prmValFldTyp);
		loConverter.setStrLabelField(prmLblFld);
		loConverter.setStrImageField(prmImgFld);
		loConverter.setCltExtraKeyValues(prmCltExtraKeyValues);
		loConverter.setCltExtraValues(prmCltExtraValues);
		return loConverter.objConvert();
	}

	@Override
	public boolean blnIsNull(String prmFldName) {
		try {
			// An unknown name raises an AppException in columnIndex, which propagates unchanged
			// because only SQLException is caught here.
			return this.cursor.isNull(this.columnIndex(prmFldName));
		} catch (SQLException e) {
			String strMessage = "Error in ClsLocalRecordset.isNull()." + "\n";
			strMessage += "\nField name: " + prmFldName;
			strMessage += "\n";
			strMessage += "\nSystem error: ";
			strMessage += "\n" + e.toString();
			strMessage += "\n";
			strMessage += "\nQuery used to retrieve the records:";
			strMessage += "\n" + this.strQuery;
			throw new AppException(strMessage, e);
		}
	}

	@Override
	public double dblGet(int prmColNum) {
		// Reads by zero-based position; dblObjGet by position calls this only after its NULL test.
		try {
			// Double values are native, in android recordset
			return this.cursor.getDouble(prmColNum);
		} catch (SQLException e) {
			String strMessage = "Error in ClsLocalRecordset.getDouble()." + "\n";
			strMessage += "\nIndex number: " + Integer.toString(prmColNum);
			strMessage += "\n";
			strMessage += "\nSystem error: ";
			strMessage += "\n" + e.toString();
			strMessage += "\n";
			strMessage += "\nQuery used to retrieve the records:";
			strMessage += "\n" + this.strQuery;
			throw new AppException(strMessage, e);
		}
	}

	@Override
	public String strGet(int prmColNum) {
		try {
			// Reads by zero-based position; strNllGet and datGet by position both use this text.
			return this.cursor.getString(prmColNum);
		} catch (SQLException e) {
			String strMessage = "Error in ClsLocalRecordset.getString()." + "\n";
			strMessage += "\nIndice suministrado: " + Integer.toString(prmColNum);
			strMessage += "\n";
			strMessage += "\nSystem error: ";
			strMessage += "\n" + e.toString();
			strMessage += "\n";
			strMessage += "\nQuery used to retrieve the records:";
			strMessage += "\n" + this.strQuery;
			throw new AppException(strMessage, e);
		}
	}

	@Override
	public Object objGet(int prmColNum) {
		// The result follows the SQLite storage type of this row's column rather than a requested
		// type; a BLOB or any other type code returns null, and this getType call is not wrapped
		// in the SQLException handler.
		int intVal = this.cursor.getType(prmColNum);
		if (intVal == Cursor.FIELD_TYPE_NULL) {
			return null;
		} else if (intVal == Cursor.FIELD_TYPE_INTEGER) {
			// Integers come back as Integer when they fit in int range, otherwise as Long.
			long lngVal = this.lngGet(prmColNum);
			// Casting to int and comparing back detects overflow: 42 survives the round trip and
			// returns Integer 42, while 3000000000 becomes -1294967296 as an int, fails the test
			// and returns Long 3000000000.
			if (lngVal == (int) lngVal) {
				return (int) lngVal;
			}
			return lngVal;
		} else if (intVal == Cursor.FIELD_TYPE_FLOAT) {
			return this.dblGet(prmColNum);
		} else if (intVal == Cursor.FIELD_TYPE_STRING) {
			return this.strGet(prmColNum);
		} else {
			return null;
		}
	}

	/** Overloaded methods */

	@Override
	public OptionList objCreateDataSet(String prmValueFld, IntRecordset.EnmFieldType prmValFldTyp, String prmLblFld) {
		// No image field or extra maps are set, so the converter keeps its null defaults and each
		// item gets a null image name.
		ClsRecordsetToDataSetConverter loConverter = new ClsRecordsetToDataSetConverter(this);
		loConverter.setStrValueField(prmValueFld);
		loConverter.setIenValueType(prmValFldTyp);
		loConverter.setStrLabelField(prmLblFld);
		return loConverter.objConvert();
	}

	/**
	 * Resolves the position, then lets the column's stored type pick Integer, Long, Double, String
	 * or null; the converter uses this untyped read for the extra value and attribute columns.
	 */
	@Override
	public Object objGet(String prmFldName) {
		// This is a helper method that does not throw execption directly
		return this.objGet(this.columnIndex(prmFldName));
	}

}
