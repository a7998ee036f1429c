/*
 * Sets default values for the plug-in's preferences in the activator's store. It then starts a
 * background thread that runs VersionCheck against "powershell.exe" and stores the reported
 * version as the P_VERSION default. Because that check finishes later, the version default is set
 * some time after this method returns.
 */
package org.dorrator.powerscriptjunkie.preferences;

import org.dorrator.powerscriptjunkie.Activator;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#
	 * initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		
		// presentation style for script menu
		store.setDefault(PreferenceConstants.P_SCRIPT_PRESENTATION, "tree");
		
		// rescan interval
		store.setDefault(PreferenceConstants.P_RESCAN_INTERVAL, 300);
		store.setDefault(PreferenceConstants.P_CONSOLE_SHOWCMD, true);
		store.setDefault(PreferenceConstants.P_CONSOLE_SHOWSCAN, false);
		
		// by default search in the environment path variable
		store.setDefault(PreferenceConstants.P_POWERSHELL, "powershell.exe");
		store.setDefault(PreferenceConstants.P_SCRIPT_PATHS, "");
				
		// The check uses the fixed executable name rather than any stored P_POWERSHELL value.
		VersionCheck vcheck = new VersionCheck("powershell.exe");
		vcheck.setCompletionListener(new VersionCheck.CompletionListener() {
			
			@Override
			public void onComplete(VersionCheck source) {
				// Any failure (non-zero exit, exception or empty output) leaves an empty version
				// default. This callback runs on the check thread.
				if (source.isError())
					store.setDefault(PreferenceConstants.P_VERSION, "");
				else
					store.setDefault(PreferenceConstants.P_VERSION, source.getVersion());				
			}
		});
		new Thread(vcheck, "PowerShell Version Check").start();
		
	}

}
