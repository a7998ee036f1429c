/*
 * Context-menu action that opens an interactive PowerShell window in the folder of the selected
 * resource. selectionChanged records that folder in path, and run later launches the configured
 * executable there.
 */
package org.dorrator.powerscriptjunkie.popup.actions;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.dorrator.powerscriptjunkie.Activator;
import org.dorrator.powerscriptjunkie.preferences.PreferenceConstants;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class OpenPowerShellHere implements IObjectActionDelegate {

	private IAction action;
	private IWorkbenchPart targetPart;
	private ISelection selection;
	private String path;
	private IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	
	public OpenPowerShellHere() {
	}

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.action = action;
		this.targetPart = targetPart;
	}

	@Override
	public void run(IAction action) {
		String powershell = store.getString(PreferenceConstants.P_POWERSHELL);
		try {
			String[] cmd = new String[] {
					"cmd.exe", "/C", "start", powershell, "-NoExit" };
			File dir = path == null ? null : new File(path);
			// With no recorded path, the process inherits the working directory of the running
			// workbench.
			Runtime.getRuntime().exec(cmd, null, dir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		
		this.selection = selection;
		setPath(selection);
	}

	private void setPath(ISelection selection) {
		
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection)selection;
			// Each resource in the selection overwrites path, so when several are selected the
			// last one wins; a selection that is not structured leaves the previous path
			// unchanged.
			for (Iterator i = ssel.iterator(); i.hasNext(); ) {
				Object object = i.next();
				if (object instanceof IResource) {
					IResource resource = (IResource)object;
					File file = resource.getLocation().toFile();
					// Climbs from a file to its nearest enclosing directory, e.g. a selected
					// project/src/Main.java gives project/src; a folder is used as it is.
					while (!file.isDirectory()) {
						file = file.getParentFile();
					}
					
					path = file.getAbsolutePath();
				}
			}
			return;
		}
	}
}
