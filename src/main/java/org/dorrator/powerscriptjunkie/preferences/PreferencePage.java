package org.dorrator.powerscriptjunkie.preferences;

import org.dorrator.powerscriptjunkie.Activator;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.PathEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog. By subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows us to create a page
 * that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * preference store that belongs to the main plug-in class. That way,
 * preferences can be accessed directly via the preference store.
 */

public class PreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, FocusListener {

	/**
	 * Read-only version display, refreshed by a background check whenever the PowerShell path
	 * field loses focus.
	 */
	private Text txtVersion;

	public PreferencePage() {
		// GRID lays each field editor out as label and control columns.
		super(GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("Set PowerShell Junkie settings.");
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common
	 * GUI blocks needed to manipulate various types of preferences. Each field
	 * editor knows how to save and restore itself.
	 */
	@Override
	public void createFieldEditors() {
		
		Composite pathComposite = getFieldEditorParent();
		PowerShellFileFieldEditor powershell = new PowerShellFileFieldEditor(PreferenceConstants.P_POWERSHELL, "&PowerShell Path:", pathComposite);
		// Leaving the path field starts a new version check for whatever path was typed.
		powershell.getTextControl(pathComposite).addFocusListener(this);
		addField(powershell);
		
		Composite versionComposite = getFieldEditorParent();
		StringFieldEditor version = new StringFieldEditor(PreferenceConstants.P_VERSION, "&Version:", versionComposite);
		addField(version);
				
		// The field is not editable, but it is still a field editor, so the text a check writes
		// here is stored to P_VERSION on apply.
		txtVersion = version.getTextControl(versionComposite);
		txtVersion.setEditable(false);
		        
		Composite pathsComposite = getFieldEditorParent();
		PathEditor pathEditor = new PathEditor(PreferenceConstants.P_SCRIPT_PATHS, "&Script Lookup Paths:", "Add", pathsComposite); 
		addField(pathEditor);
		
		Composite presentationComposite = getFieldEditorParent();
		RadioGroupFieldEditor presentation = new RadioGroupFieldEditor(
				PreferenceConstants.P_SCRIPT_PRESENTATION,
				"&Presentation style for script menu:", 2, new String[][] { { "Tree View", "tree" },
						{ "Flat View", "flat" } }, presentationComposite);
		addField(presentation);
		
		
		Composite rescanComposite = getFieldEditorParent();
		// For example, the upper bound is 2147483 s; times 1000 that gives 2147483000 ms, just
		// under Integer.MAX_VALUE.
		IntegerFieldEditor rescan = new IntegerFieldEditor(PreferenceConstants.P_RESCAN_INTERVAL, "&Rescan Interval (sec):", rescanComposite);
		// the scan timer needs a positive period in milliseconds that fits an int
		rescan.setValidRange(1, Integer.MAX_VALUE / 1000);
		addField(rescan);
		
		Composite showscanComposite = getFieldEditorParent();
		BooleanFieldEditor showscan = new BooleanFieldEditor(PreferenceConstants.P_CONSOLE_SHOWSCAN, "Show s&can output in console", showscanComposite);
		addField(showscan);
	
		Composite showcmdComposite = getFieldEditorParent();
		BooleanFieldEditor showcmd = new BooleanFieldEditor(PreferenceConstants.P_CONSOLE_SHOWCMD, "Show script co&mmand line in console", showcmdComposite);
		addField(showcmd);
			
	}

	@Override
	public void init(IWorkbench workbench) {
		// not used
	}

	/**
	 * Powershell location field gained focus.
	 */
	public void focusGained(FocusEvent e) {
		// NOP
	}

	/**
	 * Powershell location field lost focus, request version number from
	 * powershell.
	 */
	@Override
	public void focusLost(FocusEvent e) {		
		// The placeholder stays until the check's callback replaces it. Overlapping checks apply
		// in completion order, so the last to finish wins.
		txtVersion.setText("requesting...");
		// The path text control is the only control this listener is registered on.
		Text txtPath = (Text) e.getSource();
		String powershell = txtPath.getText();
		VersionCheck check = new VersionCheck(powershell);
		check.setCompletionListener(new VersionCheck.CompletionListener() {
			
			@Override
			public void onComplete(final VersionCheck source) {
				// The listener is called on the check thread, but SWT widgets may only be touched
				// on the UI thread.
				Display.getDefault().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						// On error the message goes to the page header and the version is cleared.
						// On success any earlier error message is removed.
						if (source.isError()) {
							setErrorMessage("Error: " + source.getError());
							txtVersion.setText("");
						} else {
							setErrorMessage(null);
							txtVersion.setText(source.getVersion());
						}						
					}
				});				
			}
		});
		new Thread(check, "PowerShell Version Check").start();
	}

}
