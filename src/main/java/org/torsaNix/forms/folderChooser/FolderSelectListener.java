/*
 * Callback that receives the path string of a chosen folder.
 */
package org.torsaNix.forms.folderChooser;

public interface FolderSelectListener
{
    void onFolderSelected(String path);
}
