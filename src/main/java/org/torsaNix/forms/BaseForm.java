/*
 * Abstract form base adding a service name and parameter type.
 */
package org.torsaNix.forms;

public abstract class BaseForm extends BaseFormActivity {
	protected String serviceName;
	public static class FormParams extends BaseFormActivity.FormData 
	{
		
	}

}
