/*
 * Receives the OptionItem that a user picks in ElementChooser.
 */
package org.torsaNix.dialog;

import web.form.OptionItem;

public interface ElementSelectionListener
{
	public void onElementSelected(OptionItem item);
}
