/*
 * Callback interface a MenuAction holds; onAction receives the ActionEvent.
 */
package org.torsaNix.actionmenu;

public interface ActionListener
{
    void onAction(ActionEvent e);
}
