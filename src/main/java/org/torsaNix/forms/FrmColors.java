/*
 * Form that only sets frm_colors as its content layout.
 */
package org.torsaNix.forms;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.PslBaseForm;

public class FrmColors extends PslBaseForm {

	public FrmColors() 
	{
		super();
    	contentLayoutId = R.layout.frm_colors;
	}

}
