/*
 * Checks the plug-in end to end inside a running workbench, with temporary folders of executable
 * /bin/sh scripts named like PowerShell scripts. Each test writes the plug-in's preference store,
 * drives the same UI a user would (the Scripts toolbar pulldown, the Project Explorer context
 * menu, the preference dialog, the console factory) and then polls until the expected menu items,
 * console text or files appear. Asynchronous work is awaited by spin loops that pump the UI event
 * queue until a 20-second deadline, since the tests themselves run on the UI thread.
 * restoreDefaults resets the written preferences after each test so the tests do not depend on
 * their order.
 */
package org.dorrator.powerscriptjunkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dorrator.powerscriptjunkie.popup.actions.ShowScriptsMenuAction;
import org.dorrator.powerscriptjunkie.preferences.PreferenceConstants;
import org.dorrator.powerscriptjunkie.preferences.VersionCheck;
import org.dorrator.powerscriptjunkie.views.PowerShellView;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

/**
 * The plug-in's jobs, reached as the workbench joins them from plugin.xml,
 * with stubs/ on the PATH; run by run.sh test.
 */
@RunWith(WorkbenchRunner.class)
public class PowerScriptJunkieTest {

	/**
	 * Version string the tests expect from the default PowerShell program found on the PATH, and
	 * from the stub linked in the preference page test.
	 */
	private static final String STUB_VERSION = "0.1.0-stand-in";

	private IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	@After
	public void restoreDefaults() {
		// Every preference a test here sets is listed, so the next test starts from the defaults.
		for (String name: new String[] { PreferenceConstants.P_POWERSHELL, PreferenceConstants.P_SCRIPT_PATHS,
				PreferenceConstants.P_SCRIPT_PRESENTATION, PreferenceConstants.P_RESCAN_INTERVAL, PreferenceConstants.P_CONSOLE_SHOWSCAN }) {
			Activator.getDefault().getPreferenceStore().setToDefault(name);
		}
	}

	@Test
	public void pluginStartsAndScansScriptFolders() throws Exception {
		// Two folders show that each entry of the path list is scanned, not just the first.
		File first = folder("a.ps1"), second = folder("b.ps1");
		// The list is stored joined with File.pathSeparator, e.g. "/tmp/psj1:/tmp/psj2" on Unix.
		store.setValue(PreferenceConstants.P_SCRIPT_PATHS, first + File.pathSeparator + second);
		Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
		// Restarting the bundle makes the plug-in start again with the folders already configured,
		// so the scan checked here is the one done at start-up.
		bundle.stop();
		bundle.start();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		ScriptManager manager = Activator.getDefault().getScriptManager();
		long end = deadline();
		while (manager.getScriptActions(second.getPath(), null).length == 0) { spin(end); }
		// The action's label is the file name without its extension: "a.ps1" becomes "a".
		assertEquals("a", manager.getScriptActions(first.getPath(), null)[0].getText());
	}

	@Test
	public void treeMenuHasOneSubmenuAFolder() throws Exception {
		// c.txt and the non-executable hidden.ps1 must not show up, while sub/b.ps1 appears in its
		// folder's submenu as "sub/b".
		File first = folder("a.ps1", "sub/b.ps1", "c.txt"), second = folder("d.ps1");
		script(first, "hidden.ps1", "").setExecutable(false);
		setScriptPaths(first, second);
		Menu menu = scriptsMenu();
		// Top-level items are the folders sorted by path, so a folder's index in this sorted list
		// picks its submenu.
		List<String> dirs = sorted(Arrays.asList(first.getPath(), second.getPath()));
		assertEquals(dirs, texts(menu));
		assertEquals(Arrays.asList("a", "sub/b"), sorted(texts(menu.getItem(dirs.indexOf(first.getPath())).getMenu())));
		assertEquals(Arrays.asList("d"), texts(menu.getItem(dirs.indexOf(second.getPath())).getMenu()));
	}

	@Test
	public void flatMenuListsAllScriptsSorted() throws Exception {
		// In flat presentation the scripts of all folders are merged into one list sorted by name.
		setScriptPaths(folder("zeta.ps1"), folder("mid.ps1", "alpha.ps1"));
		store.setValue(PreferenceConstants.P_SCRIPT_PRESENTATION, "flat");
		assertEquals(Arrays.asList("alpha", "mid", "zeta"), texts(scriptsMenu()));
	}

	@Test
	public void unknownPresentationStyleThrows() throws Exception {
		// Errors raised while the menu is built reach the platform log rather than this test, so a
		// log listener collects them; it is removed in finally so later tests are not affected.
		final List<Throwable> logged = new ArrayList<Throwable>();
		ILogListener listener = new ILogListener() {
			public void logging(IStatus status, String plugin) {
				logged.add(status.getException());
			}
		};
		Platform.addLogListener(listener);
		try {
			store.setValue(PreferenceConstants.P_SCRIPT_PRESENTATION, "cloud");
			scriptsMenu();
		} finally {
			Platform.removeLogListener(listener);
		}
		assertTrue(logged.toString(), logged.toString().contains("IllegalArgumentException: Unknown P_SCRIPT_PRESENTATION type: cloud"));
	}

	@Test
	public void scriptRunsWithSelectedFilesIntoConsole() throws Exception {
		File dir = folder();
		// The quote in the script name exercises quoting; the script writes to stderr, waits a
		// second, then echoes each argument, its working folder and its PATH.
		script(dir, "it's.ps1", "echo \"oops in $0\" >&2; sleep 1\nfor a in \"$@\"; do echo \"arg: $a\"; done\necho \"in: $(pwd)\"\necho \"path: $PATH\"\n");
		setScriptPaths(dir);
		// Project files named like "a'b.txt" test quoting of arguments as well.
		IFile[] files = files(dir.getName(), "a'b.txt", "c.txt");
		select(files);
		Menu menu = scriptsMenu().getItem(0).getMenu();
		// Showing the submenu first makes its items exist before one is selected.
		texts(menu);
		menu.getItem(0).notifyListeners(SWT.Selection, new Event());

		String root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		String a = files[0].getLocation().toOSString(), b = files[1].getLocation().toOSString();
		// Expected command echo: a PowerShell prompt at the workspace root, then each path in
		// single quotes with inner quotes doubled, e.g. it's.ps1 becomes 'it''s.ps1'.
		waitForConsole("PS " + root + "> & '" + dir + "/it''s.ps1' '" + a.replace("'", "''") + "' '" + b + "'");
		// The script receives the paths unquoted, runs in the workspace root and inherits this
		// JVM's PATH.
		waitForConsole("arg: " + a + "\narg: " + b + "\nin: " + root + "\npath: " + System.getenv("PATH") + "\n");
		// Standard error output is copied into the same console.
		waitForConsole("oops in " + dir + "/it's.ps1");
		waitForConsoleView();

		// a selection of things that are no resources runs the script in the workspace folder
		ShowScriptsMenuAction other = new ShowScriptsMenuAction();
		other.selectionChanged(null, new StructuredSelection("not a resource"));
		Activator.getDefault().getScriptManager().getScriptActions(dir.getPath(), other)[0].run();
		// The expected line ends right after the script, so no arguments are passed when the
		// selection holds no resources.
		waitForConsole("PS " + root + "> & '" + dir + "/it''s.ps1'\n");
	}

	@Test
	public void rescanFindsNewScriptsAndLogsToConsole() throws Exception {
		File dir = folder("old.ps1");
		setScriptPaths(dir);
		// With scan logging on, each completed scan writes a line to the console, awaited below.
		store.setValue(PreferenceConstants.P_CONSOLE_SHOWSCAN, true);
		// A short rescan interval lets the periodic rescan happen well within the deadline.
		store.setValue(PreferenceConstants.P_RESCAN_INTERVAL, 1);
		// Written after the initial scan, so only a rescan can find it.
		script(dir, "new.ps1", "");
		long end = deadline();
		while (!texts(scriptsMenu().getItem(0).getMenu()).contains("new")) { spin(end); }
		waitForConsole("] Script scan completed in ");
	}

	@Test
	public void openPowerShellHereStartsItInTheResourceFolder() throws Exception {
		File dir = folder(), out = new File(dir, "started");
		// The PowerShell preference points at a script that writes its working folder and
		// arguments into the file "started".
		store.setValue(PreferenceConstants.P_POWERSHELL, script(dir, "shell", "echo \"$(pwd) $*\" > '" + out + "'").getPath());
		IFile file = files(dir.getName(), "here.txt")[0];
		Viewer viewer = (Viewer) select(file).getSite().getSelectionProvider();
		Menu menu = viewer.getControl().getMenu();
		// Show and Hide events mimic opening and closing the context menu so its contributed items
		// are filled in.
		menu.notifyListeners(SWT.Show, new Event());
		item(menu, "Open PowerShell Here").notifyListeners(SWT.Selection, new Event());
		menu.notifyListeners(SWT.Hide, new Event());
		long end = deadline();
		// The shell is started asynchronously; an empty file means its output has not arrived yet.
		while (out.length() == 0) { spin(end); }
		// The shell starts in the selected file's folder with the single argument -NoExit.
		assertEquals(file.getParent().getLocation().toOSString() + " -NoExit\n", new String(Files.readAllBytes(out.toPath())));
	}

	@Test
	public void consoleFactoryOpensThePowerShellConsole() throws Exception {
		IConsoleFactory factory = null;
		// Finds the factory the plug-in registers under the label "PowerShell Console" and
		// instantiates it as the console view would.
		for (IConfigurationElement element: Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.console.consoleFactories")) {
			if ("PowerShell Console".equals(element.getAttribute("label"))) {
				factory = (IConsoleFactory) element.createExecutableExtension("class");
			}
		}
		factory.openConsole();
		waitForConsoleView();
	}

	@Test
	public void preferencePageChecksVersionAndApplies() throws Exception {
		// The default version is filled in asynchronously, so it is awaited before the page reads
		// it.
		waitForDefaultVersion();
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(page().getWorkbenchWindow().getShell(), "org.dorrator.powerscriptjunkie.preferences", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			PreferencePage page = (PreferencePage) dialog.getSelectedPage();
			List<Text> texts = find(page.getControl(), Text.class, new ArrayList<Text>());
			// The page's text fields appear in the order path, version, rescan interval.
			Text path = texts.get(0), version = texts.get(1);
			assertEquals("powershell.exe", path.getText());
			assertEquals(STUB_VERSION, version.getText());
			assertTrue(page.isValid());

			path.setText("/no/such/powershell");
			// Losing focus is what makes the page check the new path.
			path.notifyListeners(SWT.FocusOut, new Event());
			long end = deadline();
			// A failed check reports an error message beginning "Error: " and clears the version.
			while (page.getErrorMessage() == null || !page.getErrorMessage().startsWith("Error: ")) { spin(end); }
			assertEquals("", version.getText());

			// The "Program Files" folder puts a space in the path, which the version check must
			// handle; the link target is resolved against the working directory.
			File stub = new File(folder(), "Program Files/powershell.exe");
			stub.getParentFile().mkdirs();
			Files.createSymbolicLink(stub.toPath(), new File("stubs/powershell.exe").getAbsoluteFile().toPath());
			path.setText(stub.getPath());
			path.notifyListeners(SWT.FocusOut, new Event());
			while (!STUB_VERSION.equals(version.getText())) { spin(end); }
			Text rescan = texts.get(2);
			// A rescan interval of 0 makes the page invalid, while 300 makes it valid again.
			rescan.setText("0");
			rescan.notifyListeners(SWT.KeyUp, new Event());
			assertTrue(!page.isValid());
			rescan.setText("300");
			rescan.notifyListeners(SWT.KeyUp, new Event());
			// Applying stores both the new path and the version found for it.
			assertTrue(page.performOk());
			assertEquals(stub.getPath(), store.getString(PreferenceConstants.P_POWERSHELL));
			assertEquals(STUB_VERSION, store.getString(PreferenceConstants.P_VERSION));
		} finally {
			dialog.close();
		}
	}

	@Test
	public void defaultPreferences() throws Exception {
		assertEquals("tree", store.getDefaultString(PreferenceConstants.P_SCRIPT_PRESENTATION));
		assertEquals(300, store.getDefaultInt(PreferenceConstants.P_RESCAN_INTERVAL));
		assertTrue(store.getDefaultBoolean(PreferenceConstants.P_CONSOLE_SHOWCMD));
		assertEquals(false, store.getDefaultBoolean(PreferenceConstants.P_CONSOLE_SHOWSCAN));
		assertEquals("powershell.exe", store.getDefaultString(PreferenceConstants.P_POWERSHELL));
		assertEquals("", store.getDefaultString(PreferenceConstants.P_SCRIPT_PATHS));
		// The default version is also checked, but it arrives asynchronously.
		waitForDefaultVersion();
	}

	@Test
	public void powerShellViewShowsItsLabel() throws Exception {
		IViewPart view = page().showView("org.dorrator.powerscriptjunkie.views.PowerShellView");
		assertTrue(view instanceof PowerShellView);
		boolean shown = false;
		for (Label label: find(page().getWorkbenchWindow().getShell(), Label.class, new ArrayList<Label>())) {
			// The label must be visible, not just created.
			shown |= label.getText().equals("Hello World") && label.isVisible();
		}
		assertTrue(shown);
	}

	@Test
	public void versionCheckErrors() throws Exception {
		File dir = folder();
		// A nonzero exit makes the check fail with its stderr text as the error.
		VersionCheck failing = new VersionCheck(script(dir, "failing", "echo broken >&2; exit 3").getPath());
		failing.run();
		assertTrue(failing.isError());
		assertEquals("broken", failing.getError());
		// A program that prints nothing gives the fixed no-version error.
		VersionCheck silent = new VersionCheck(script(dir, "silent", "").getPath());
		silent.run();
		assertTrue(silent.isError());
		assertEquals("No version number returned.", silent.getError());
	}

	/** A new folder holding executable scripts of these relative names. */
	private static File folder(String... scripts) throws Exception {
		// Each script's body echoes its own relative name.
		File dir = Files.createTempDirectory("psj").toFile();
		for (String name: scripts) {
			script(dir, name, "echo " + name);
		}
		return dir;
	}

	/**
	 * Writes a /bin/sh script and marks it executable, creating parent folders first so names such
	 * as "sub/b.ps1" work.
	 */
	private static File script(File dir, String name, String body) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("#!/bin/sh\n" + body).getBytes());
		file.setExecutable(true);
		return file;
	}

	/** A new project holding empty files of these names. */
	private static IFile[] files(String name, String... names) throws Exception {
		// The project is named after a fresh temporary folder, so each call gets a project name
		// not yet in the workspace.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		IFile[] files = new IFile[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = project.getFile(names[i]);
			files[i].create(new ByteArrayInputStream(new byte[0]), true, null);
		}
		return files;
	}

	/** Sets the script folders as the preference page stores them, and waits for their scan. */
	private void setScriptPaths(File... dirs) throws Exception {
		StringBuilder paths = new StringBuilder();
		for (File dir: dirs) {
			// The separator goes only between entries, giving e.g. "/tmp/a:/tmp/b".
			paths.append(paths.length() == 0 ? "" : File.pathSeparator).append(dir.getPath());
		}
		store.setValue(PreferenceConstants.P_SCRIPT_PATHS, paths.toString());
		long end = deadline();
		for (File dir: dirs) {
			// The scan is asynchronous; each folder must hold at least one script or this loop
			// waits until the deadline fails it.
			while (Activator.getDefault().getScriptManager().getScriptActions(dir.getPath(), null).length == 0) { spin(end); }
		}
	}

	/** The Scripts pulldown's menu, as the toolbar button's arrow opens it. */
	private static Menu scriptsMenu() {
		for (ToolBar bar: find(page().getWorkbenchWindow().getShell(), ToolBar.class, new ArrayList<ToolBar>())) {
			for (ToolItem item: bar.getItems()) {
				if ("Scripts".equals(item.getToolTipText())) {
					// The tool item is found by its tooltip, and its menu creator builds the menu
					// as clicking the arrow would.
					return ((ActionContributionItem) item.getData()).getAction().getMenuCreator().getMenu(bar);
				}
			}
		}
		throw new AssertionError("no Scripts pulldown on the toolbar");
	}

	/** Selects resources in Project Explorer. */
	private static IViewPart select(IFile... files) throws Exception {
		IViewPart explorer = page().showView("org.eclipse.ui.navigator.ProjectExplorer");
		((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(files));
		// One spin lets the selection reach its listeners before the caller acts on it.
		spin(deadline());
		return explorer;
	}

	private static List<String> texts(Menu menu) {
		// Sending Show first lets menus that fill themselves on display create their items.
		menu.notifyListeners(SWT.Show, new Event());
		List<String> texts = new ArrayList<String>();
		for (MenuItem item: menu.getItems()) {
			texts.add(item.getText());
		}
		return texts;
	}

	private static MenuItem item(Menu menu, String text) {
		for (MenuItem item: menu.getItems()) {
			if (text.equals(item.getText())) { return item; }
		}
		// The failure message lists the items actually present.
		throw new AssertionError(text + " not in " + texts(menu));
	}

	private static List<String> sorted(List<String> list) {
		Collections.sort(list);
		return list;
	}

	/**
	 * Depth-first walk that adds a parent before its children, so found controls follow
	 * widget-tree order.
	 */
	private static <T> List<T> find(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) { found.add(type.cast(control)); }
		if (control instanceof Composite) {
			for (Control child: ((Composite) control).getChildren()) {
				find(child, type, found);
			}
		}
		return found;
	}

	private static IWorkbenchPage page() {
		// Uses the active page of the first workbench window.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	private void waitForDefaultVersion() throws Exception {
		long end = deadline();
		while (!STUB_VERSION.equals(store.getDefaultString(PreferenceConstants.P_VERSION))) { spin(end); }
	}

	private static void waitForConsole(String text) throws Exception {
		long end = deadline();
		// Carriage returns are dropped so expected texts written with "\n" also match Windows line
		// endings.
		while (!Activator.getDefault().getConsole().getDocument().get().replace("\r", "").contains(text)) { spin(end); }
	}

	/** Waits for the Console view to show the PowerShell Console, which it can only once the console manager holds it. */
	private static void waitForConsoleView() throws Exception {
		long end = deadline();
		IConsoleView view;
		// Loops until the Console view exists and shows the plug-in's console.
		while ((view = (IConsoleView) page().findView(IConsoleConstants.ID_CONSOLE_VIEW)) == null || view.getConsole() != Activator.getDefault().getConsole()) {
			spin(end);
		}
	}

	private static long deadline() {
		// Twenty seconds from now.
		return System.currentTimeMillis() + 20000;
	}

	/** Runs the workbench's events for a moment; fails once the deadline is past. */
	private static void spin(long deadline) throws Exception {
		assertTrue("timed out", System.currentTimeMillis() < deadline);
		// readAndDispatch returns false when no event is pending; sleeping then avoids a busy
		// loop.
		if (!Display.getCurrent().readAndDispatch()) { Thread.sleep(20); }
	}
}
