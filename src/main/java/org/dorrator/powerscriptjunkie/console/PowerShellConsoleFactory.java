/*
 * Opens the shared PowerShell console from the console view's menu by registering it with the
 * console manager and bringing it into view.
 */
package org.dorrator.powerscriptjunkie.console;

import org.dorrator.powerscriptjunkie.Activator;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleManager;

public class PowerShellConsoleFactory implements IConsoleFactory {

	@Override
	public void openConsole() {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		manager.addConsoles(new IConsole[] { Activator.getDefault().getConsole() });
		manager.showConsoleView(Activator.getDefault().getConsole());
	}

}
