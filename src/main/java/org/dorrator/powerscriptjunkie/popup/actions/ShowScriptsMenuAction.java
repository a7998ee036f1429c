/*
 * Toolbar pulldown that lists the scanned scripts and also acts as the context provider for the
 * actions it creates. Each time the menu is requested it is emptied and refilled from the
 * ScriptManager's current cache, laid out as the presentation preference says. selectionChanged
 * tracks the workbench selection as a type plus a list of file-system paths. Each ScriptAction
 * keeps a reference to this object, so it reads that state when it runs, not when the menu was
 * built.
 */
package org.dorrator.powerscriptjunkie.popup.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.dorrator.powerscriptjunkie.Activator;
import org.dorrator.powerscriptjunkie.ScriptManager;
import org.dorrator.powerscriptjunkie.preferences.PreferenceConstants;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

public class ShowScriptsMenuAction implements IWorkbenchWindowPulldownDelegate2, IContextProvider {

	private Menu mnuScriptDirs;
	private IWorkbenchWindow workbenchWindow;
	@SuppressWarnings("unused")
	private IAction action;
	private ISelection selection;
	private IContextProvider.SelectionType selectionType;
	private File[] fileSelection;
	
	public ShowScriptsMenuAction() {
		setDefaultSelection();
	}
	
	@Override
	public Menu getMenu(Control parent) {
		// The menu widget is created once and reused; later requests dispose its items and rebuild
		// them, so newly scanned scripts appear.
		if (mnuScriptDirs == null) {
			mnuScriptDirs = new Menu(parent);
		} else {
			clear(mnuScriptDirs);
		}
		fill(mnuScriptDirs);
		return mnuScriptDirs;
	}

	@Override
	public Menu getMenu(Menu parent) {
		if (mnuScriptDirs == null) {
			mnuScriptDirs = new Menu(parent);
		} else {
			clear(mnuScriptDirs);
		}
		fill(mnuScriptDirs);
		return mnuScriptDirs;
	}
	
	private void clear(Menu m) {
		while (m.getItemCount() > 0) {
			m.getItem(0).dispose();
		}
	}
	
	protected void fill(Menu menu) {
		for (IContributionItem item: getContributionItems(this)) {
			item.fill(menu, -1);
        }
	}
	
	protected IContributionItem[] getContributionItems(IContextProvider provider) {
		String presentationType = Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.P_SCRIPT_PRESENTATION);
		// "tree" gives one submenu per directory, labelled with its path and holding its scripts
		// in scan order; "flat" merges all scripts into one list sorted by label; any other value
		// throws.
		if ("tree".equals(presentationType)) {
			ScriptManager mgr = Activator.getDefault().getScriptManager();
			String[] dirs = mgr.getDirectories();
			MenuManager[] result = new MenuManager[dirs.length]; 
			for (int i=0; i<dirs.length; i++) {
				String dir = dirs[i];
				result[i] = new MenuManager(dir);
				result[i].setVisible(true);
				for (IAction action: mgr.getScriptActions(dir, provider)) {
					result[i].add(action);
				}
			}
			return result;
		} else if ("flat".equals(presentationType)) {
			ScriptManager mgr = Activator.getDefault().getScriptManager();
			String[] dirs = mgr.getDirectories();
			ArrayList<ActionContributionItem> scripts = new ArrayList<ActionContributionItem>();
			for (String dir: dirs) {
				for (IAction action: mgr.getScriptActions(dir, provider)) {
					scripts.add(new ActionContributionItem(action));
				}
			}
			ActionContributionItem[] result = scripts.toArray(new ActionContributionItem[scripts.size()]);
			Arrays.sort(result, new Comparator<ActionContributionItem>() {
					@Override
					public int compare(ActionContributionItem first, ActionContributionItem second) {
						// Case-sensitive comparison of labels, so "Zip" sorts before "build".
						return first.getAction().getText().compareTo(second.getAction().getText());
					}
			});
			return result;
		} else {
			throw new IllegalArgumentException("Unknown P_SCRIPT_PRESENTATION type: " + presentationType);
		}
	}
	
	@Override
	public void dispose() {
		if (mnuScriptDirs != null) {
			mnuScriptDirs.dispose();
		}
	}

	@Override
	public void init(IWorkbenchWindow window) {
		workbenchWindow = window;
	}

	@Override
	public void run(IAction action) {
		//NOP
		return;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		this.action = action;
		this.selection = selection;
		// Reset first, so an empty or non-structured selection falls back to the workspace root as
		// a Directory.
		setDefaultSelection();
		
		if (this.selection instanceof IStructuredSelection) {
			IStructuredSelection structured = (IStructuredSelection)this.selection;
			if (structured.size() > 0) {
				ArrayList<IResource> resources = new ArrayList<IResource>();
				for (Object o: structured.toArray()) {
					// Elements that cannot be adapted to a resource are skipped.
					IResource resource = Platform.getAdapterManager().getAdapter(o, IResource.class);
					if (resource != null) {
						resources.add(resource);
					}
				}
				
				// No resources gives Unknown, exactly one resource that is not a file gives
				// Directory, and anything else gives File. For example, one folder is Directory,
				// while two folders or a single file are File.
				selectionType = resources.size() == 0 ? IContextProvider.SelectionType.Unknown : (
								resources.size() == 1 && !(resources.get(0) instanceof IFile)) ? IContextProvider.SelectionType.Directory : IContextProvider.SelectionType.File;
								
				// Holds each resource's file-system location in selection order; the array is
				// empty for Unknown.
				fileSelection = new File[resources.size()];
				for (int i=0; i<resources.size(); i++) {
					IResource resource = resources.get(i);
					fileSelection[i] = resource.getLocation().toFile();
				}
			}
		}
	}
	
	private void setDefaultSelection() {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		selectionType = IContextProvider.SelectionType.Directory;
		fileSelection = new File[]{root.getLocation().toFile()};
	}
	
	@Override
	public File getDirectorySelection() {
		// Returns only the first entry; getWorkingDirectory calls this only for Directory, where
		// there is exactly one.
		return fileSelection[0];
	}

	@Override
	public File[] getFileSelection() {
		return fileSelection;
	}

	@Override
	public SelectionType getSelectionType() {
		return selectionType;
	}

	@Override
	public File getWorkingDirectory() {
		// File and Unknown selections run in the workspace root, so selected files arrive only as
		// arguments; a Directory selection runs inside that folder.
		switch (getSelectionType()) {
			case File:
			case Unknown:
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IWorkspaceRoot root = workspace.getRoot();
				return root.getLocation().toFile();
			case Directory:
				return getDirectorySelection();
		}
		
		return null;
	}
}
