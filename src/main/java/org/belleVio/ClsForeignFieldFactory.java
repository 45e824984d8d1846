/*
 * Creates configured ClsForeignField objects by entity name and runs them against form values,
 * with one factory per thread held in a ThreadLocal. objCreateInstance finds a public method named
 * objNew_ plus the entity name that takes a StringKeyMap, invokes it reflectively on this factory,
 * and hands the form values to the result. The lookup helpers then pick a component and return a
 * description, a validation result or an option list. Overloads without a values map read form
 * data from the input DTO, so setObjInpDTO must run first.
 */
package org.belleVio;

import app.collection.StringKeyMap;
import app.error.AppException;
import app.error.ErrorReporter;
import web.form.OptionList;
import web.form.ParamReader;
import app.holder.Holder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.belleVio.database.ClsLocalDatabase;
import org.belleVio.database.entities.ClsEntityManager;

public class ClsForeignFieldFactory
{
	/**
	 * Per-thread slot filled by the constructor, so getObjInstance returns the factory most
	 * recently built or set on this thread, or null if there is none.
	 */
	private static ThreadLocal<ClsForeignFieldFactory>	instance		= new ThreadLocal<ClsForeignFieldFactory>();

	protected ClsLocalDatabase				  objDatabase;
	protected ParamReader				  inputDto;
	protected ClsEntityManager				  entityManager;

	public ClsForeignFieldFactory()
	{
		instance.set(this);
	}

	public static ClsForeignFieldFactory getObjInstance()
	{
		return instance.get();
	}

	public static void setObjInstance(ClsForeignFieldFactory fact)
	{
		instance.set(fact);
	}

	public ClsLocalDatabase getObjDatabase()
	{
		return this.objDatabase;
	}

	public ClsEntityManager getObjEntityManager()
	{
		return this.entityManager;
	}

	public OptionList objGetDataSet(String strEntityName, StringKeyMap<Object> cltValues)
	{
		return objGetDataSet(strEntityName, cltValues, null);
	}

	/**
	 * With a null optionList, a new list is created and filled.
	 */
	public OptionList objGetDataSet(String strEntityName, StringKeyMap<Object> cltValues, OptionList optionList)
	{
		ClsForeignField objForeignField = objCreateInstance(strEntityName, cltValues);

		return objForeignField.objCreateDataSet(optionList);
	}

	public ClsForeignField.ClsDescription objGetForeignDescription(String strComponentName, String strEntityName)
	{
		StringKeyMap<Object> cltValues = this.inputDto.getFormData();

		return objGetForeignDescription(strComponentName, strEntityName, cltValues);
	}

	/**
	 * Validates the component through objGetDescription, which throws unless the code has exactly
	 * one match.
	 */
	public ClsForeignField.ClsDescription objGetForeignDescription(String strComponentName, String strEntityName, StringKeyMap<Object> cltValues)
	{
		ClsForeignField objForeignField = objCreateInstance(strEntityName, cltValues);

		objForeignField.setComponentName(strComponentName);

		return objForeignField.objGetDescription();
	}

	public ClsForeignField.ClsValidationInformation objValidateForeignField(String strComponentName, String strEntityName)
	{
		StringKeyMap<Object> cltValues = this.inputDto.getFormData();

		return objValidateForeignField(strComponentName, strEntityName, cltValues);
	}

	/**
	 * Throws a ValidationException for a missing or duplicate code; an empty component counts as
	 * valid.
	 */
	public ClsForeignField.ClsValidationInformation objValidateForeignField(String strComponentName, String strEntityName, StringKeyMap<Object> cltValues)
	{
		ClsForeignField objForeignField = objCreateInstance(strEntityName, cltValues);

		objForeignField.setComponentName(strComponentName);

		return objForeignField.objValidate(true);
	}

	public void setObjDatabase(ClsLocalDatabase db)
	{
		this.objDatabase = db;
	}

	public void setObjEntityManager(ClsEntityManager em)
	{
		this.entityManager = em;
	}

	public void setObjInpDTO(ParamReader inpDto)
	{
		this.inputDto = inpDto;
	}

	public ClsForeignField objCreateInstance(String strEntityName)
	{
		return objCreateInstance(strEntityName, this.inputDto.getFormData());
	}

	/**
	 * Subclass methods build each field. For example, the entity Country maps to
	 * objNew_Country(StringKeyMap). A missing method, a failure inside it, or a result that is not
	 * a ClsForeignField each becomes an AppException.
	 */
	public ClsForeignField objCreateInstance(String strEntityName, StringKeyMap cltValues)
	{
		ClsForeignField objForeignField;

		String strMethodName;
		Method objMethod;
		// Subclasses provide each foreign field through a public method named objNew_<entity name>
		strMethodName = "objNew_" + strEntityName;

		try
		{
			objMethod = this.getClass().getMethod(strMethodName, StringKeyMap.class);
		}
		catch (Exception e)
		{
			String strMessage = "Unexpected error trying to find the instantiation method for a foreign field.";
			strMessage += "\nForeign field name: " + strEntityName;
			strMessage += "\n";
			strMessage += "\nSystem error:";
			strMessage += "\n" + e.toString();
			throw new AppException(strMessage, e);
		}

		try
		{
			Object[] args = new Object[1];
			args[0] = cltValues;

			objForeignField = (ClsForeignField) objMethod.invoke(this, args);
		}
		catch (InvocationTargetException e)
		{
			String strMessage = "Unexpected error executing the instantiation method for a foreign field.";
			strMessage += "\nForeign field name: " + strEntityName;
			strMessage += "\n";
			strMessage += "\nMethod name: " + strMethodName;
			strMessage += "\nSystem error:";
			strMessage += "\n" + e.toString();

			// A failure inside the method is reported with the target's cause chain, the trace of
			// the throwable held in the holder, and the input DTO content.
			Throwable tg = e.getTargetException();
			Holder<Throwable> cause = new Holder<Throwable>();
			strMessage += "\n";
			strMessage += "\nTarget Causality Chain:";
			strMessage += "\n" + ErrorReporter.describeCauses(tg, cause);
			strMessage += "\n";
			strMessage += "\nTarget Exception Trace:";
			strMessage += "\n" + ErrorReporter.stackTraceString(cause.value);
			strMessage += "\n";
			strMessage += "\nInput DTO content:";
			strMessage += "\n" + this.inputDto.toString();

			throw new AppException(strMessage);
		}
		catch (Exception e)
		{
			String strMessage = "Unexpected error trying to execute the instantiation method for a foreign field.";
			strMessage += "\nForeign field name: " + strEntityName;
			strMessage += "\n";
			strMessage += "\nMethod name: " + strMethodName;
			strMessage += "\nSystem error:";
			strMessage += "\n" + e.toString();

			throw new AppException(strMessage);

		}

		// Values are set after creation, so subclass methods need not store them, and
		// setComponentName can then find the cell.
		objForeignField.setCltValues(cltValues);

		return objForeignField;
	}
}
