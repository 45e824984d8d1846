/*
 * Supplies default display formats, a page size and a default security grant, with one instance
 * per thread held in a ThreadLocal that the constructor fills.
 */
package org.belleVio;

import app.collection.StringKeyMap;

import org.belleVio.functions.ClsFunction;

public class ClsOverridableSettings
{
	private static ThreadLocal<ClsOverridableSettings>	instance		= new ThreadLocal<ClsOverridableSettings>();

	public ClsOverridableSettings()
	{
		instance.set(this);
	}

	public static ClsOverridableSettings getObjInstance()
	{
		return instance.get();
	}

	public static void setObjInstance(ClsOverridableSettings settings)
	{
		instance.set(settings);
	}

	public StringKeyMap<String> cltGetStandardReportHeader()
	{
		StringKeyMap<String> result = new StringKeyMap<String>();

		result.add("Line1", "System Name");
		result.add("Line2", "Enterprise Name");

		return result;
	}

	/**
	 * Grants add, view, update and delete on the given function.
	 */
	public void setSecurityFunction(ClsFunction objFunction)
	{
		objFunction.setBlnAdd(true);
		objFunction.setBlnView(true);
		objFunction.setBlnUpdate(true);
		objFunction.setBlnDelete(true);
	}

	public String strCurrencyFormat()
	{
		String strSymbol = "###,###,###,##0.00";

		return strSymbol;
	}

	public String strDateFormat()
	{
		String strFormat = "dd/MM/yyyy";

		return strFormat;
	}

	public String strDateTimeFormat()
	{
		String strFormat;

		// Built from strDateFormat, so overriding the date format changes this format too.
		strFormat = this.strDateFormat();
		strFormat += " HH:mm:ss";

		return strFormat;
	}

	/**
	 * Page size that retrieveHelp uses.
	 */
	public int intRecordsPerPage()
	{
		return 100;
	}
}
