package org.dorrator.powerscriptjunkie.preferences;

import java.io.File;

import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Field editor for the PowerShell executable: a file chosen with Browse..., or
 * a bare program name that is looked up in the environment path variable.
 */
public class PowerShellFileFieldEditor extends FileFieldEditor {

	public PowerShellFileFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
	}

	@Override
	protected boolean checkState() {
		String program = getStringValue().trim();
		// Only a bare name with no separator is looked up in each PATH directory; a path, or a
		// name found in none of them, goes to the usual file check.
		if (program.length() > 0 && program.indexOf(File.separatorChar) < 0) {
			for (String dir: System.getenv("PATH").split(File.pathSeparator)) {
				if (new File(dir, program).canExecute()) {
					clearErrorMessage();
					return true;
				}
			}
		}
		return super.checkState();
	}
}
