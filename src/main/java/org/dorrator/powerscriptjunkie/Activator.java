/*
 * Plugin activator that owns the one ScriptManager and the lazily built PowerShellConsole shared
 * by scans and script runs. start publishes the instance through getDefault and then starts the
 * manager with the plugin's preference store. From then on the manager, the menus and the actions
 * can reach shared state through getDefault. stop clears that reference, stops the manager and
 * removes the console from the console manager.
 */
package org.dorrator.powerscriptjunkie;

import org.dorrator.powerscriptjunkie.console.PowerShellConsole;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	private static Activator plugin;
	public static final String PLUGIN_ID = "org.dorrator.powerscriptjunkie"; 
	private ScriptManager scriptMgr = new ScriptManager();
	
	public ScriptManager getScriptManager() {
		return scriptMgr;
	}
	
	private PowerShellConsole console;
	private Color consoleBkg;
	private Font consoleFnt;

	public Activator() {
	}

	/**
	 * Returns the display bound to the calling thread, or the default display when called from a
	 * thread that has none, such as the scan threads.
	 */
	public static Display getStandardDisplay() {
		Display display = Display.getCurrent();
		if (display == null) { display = Display.getDefault(); }
		return display;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// plugin must be set before this call, because the Scanner created here starts a scan
		// thread that calls getDefault.
		scriptMgr.start(getPreferenceStore());
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
		scriptMgr.stop();
		ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] { getConsole() });
	}

	public PowerShellConsole getConsole() {
		// Created on first request and reused afterwards, so scan reports and script output land
		// in the same console.
		if (console == null) { console = new PowerShellConsole("PowerShell Console", getImageDescriptor("icons/powershell.png")); }
		return console;
	}
	
	
	public static Activator getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
