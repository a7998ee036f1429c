/*
 * Console that gives PowerShell output its own colours and font. Each newStd* call returns a fresh
 * output stream tinted for one kind of output. Stdout and stderr streams bring the console forward
 * when written to; log streams do not, so background scan reports stay quiet. The colours and the
 * font are created from the standard display when the console is constructed, applied in init and
 * released in dispose.
 */
package org.dorrator.powerscriptjunkie.console;

import org.dorrator.powerscriptjunkie.Activator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;

public class PowerShellConsole extends IOConsole {

	private Color consoleBkg = new Color(Activator.getStandardDisplay(), 1, 36, 86);
	private Color stdout = new Color(Activator.getStandardDisplay(), 238, 237, 240);
	private Color stderr = new Color(Activator.getStandardDisplay(), 255, 0, 0);
	private Color stdlog = new Color(Activator.getStandardDisplay(), 103, 133, 177);
	private Font consoleFnt = new Font(Activator.getStandardDisplay(), "Lucida Console", 10, SWT.NORMAL);
	
	public IOConsoleOutputStream newStdout() {
		IOConsoleOutputStream result = newOutputStream();
		result.setColor(stdout);
		result.setActivateOnWrite(true);
		return result;
	}
	
	public IOConsoleOutputStream newStderr() {
		IOConsoleOutputStream result = newOutputStream();
		result.setColor(stderr);
		result.setActivateOnWrite(true);
		return result;
	}
	
	public IOConsoleOutputStream newStdlog() {
		IOConsoleOutputStream result = newOutputStream();
		result.setColor(stdlog);
		result.setActivateOnWrite(false);
		return result;
	}
	
	public PowerShellConsole(String name, ImageDescriptor imageDescriptor) {
		super(name, imageDescriptor);
	}
	
	@Override
	public void init() {
		super.init();
		
		// Background and font are set through the display's queue, so they run on the UI thread
		// whatever thread calls init.
		Activator.getStandardDisplay().asyncExec(new Runnable() {
			public void run() {
				setBackground(consoleBkg);
				setFont(consoleFnt);
			}
		});
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// The colours and the font are released only after the console itself has been disposed.
		consoleBkg.dispose();
		consoleFnt.dispose();
		stdout.dispose();
		stderr.dispose();
		stdlog.dispose();
	}

}
