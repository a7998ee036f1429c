/*
 * Describes what the user has selected, so a script run knows its working directory and file
 * arguments.
 */
package org.dorrator.powerscriptjunkie.popup.actions;

import java.io.File;

public interface IContextProvider {
	public static enum SelectionType { File, Directory, Unknown }
	
	File getWorkingDirectory();
	SelectionType getSelectionType();
	File getDirectorySelection();
	File[] getFileSelection();
}
