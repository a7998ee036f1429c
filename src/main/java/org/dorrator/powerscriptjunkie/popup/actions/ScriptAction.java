/*
 * Menu action that runs one PowerShell script and streams its output into the shared console. The
 * constructor derives a short label from the script's place under its scan directory. run builds
 * the command from the script path plus, for file selections, the selected files. It starts the
 * process in the provider's working directory and hands stdout and stderr to two Gobbler threads.
 */
package org.dorrator.powerscriptjunkie.popup.actions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.dorrator.powerscriptjunkie.Activator;
import org.dorrator.powerscriptjunkie.console.PowerShellConsole;
import org.dorrator.powerscriptjunkie.preferences.PreferenceConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;

public class ScriptAction extends Action {

	private IContextProvider contextProvider;
	private String absolutePath;
	private String displayName;

	public ScriptAction(String scriptDirectory, String absolutePath, IContextProvider contextProvider) {
		this.contextProvider = contextProvider;
		this.absolutePath = absolutePath;
		
		// absolutePath must begin with scriptDirectory. The label is the relative path without the
		// .ps1 suffix, e.g. directory C:\scripts with path C:\scripts\build\deploy.ps1 gives
		// build\deploy.
		displayName = absolutePath.substring(scriptDirectory.length());
		if (displayName.startsWith(File.separator)) { displayName = displayName.substring(1); }
		if (displayName.endsWith(".ps1")) { displayName = displayName.substring(0, displayName.length() - ".ps1".length()); }
		setDescription(absolutePath);
		setText(displayName);
		setEnabled(true);
	}
	
	@Override
	public void run() {
		String powershell = Activator.getDefault().getScriptManager().getPowershell();
		ArrayList<String> cmd = new ArrayList<String>();
		cmd.add(powershell);
		// The & call operator makes PowerShell run the quoted path that follows as a script.
		cmd.add("&");
		// single quotes are doubled inside PowerShell literal strings
		cmd.add("'" + absolutePath.replace("'", "''") + "'");
		
		// Selected files become extra quoted arguments only for a File selection; a Directory
		// selection becomes the working directory instead.
		if (contextProvider.getSelectionType() == IContextProvider.SelectionType.File) {
			for (File f: contextProvider.getFileSelection()) {
				cmd.add("'" + f.getAbsolutePath().replace("'", "''") + "'");
			}
		}
		
		// The echoed prompt leaves out the executable at index 0, e.g. PS C:\ws> & 'C:\s\a.ps1'
		// 'C:\ws\x.txt'.
		String displayString = "PS " + contextProvider.getWorkingDirectory().getAbsolutePath() + "> " + join(cmd, 1) + "\r\n";
		
		try {
			Process p = Runtime.getRuntime().exec(cmd.toArray(new String[0]), null, contextProvider.getWorkingDirectory());
			// Closing stdin gives the script an immediate end of input instead of a pipe that
			// nothing writes to.
			p.getOutputStream().close();

			PowerShellConsole console = Activator.getDefault().getConsole();
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
			ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
			
			if (Activator.getDefault().getPreferenceStore().getBoolean(PreferenceConstants.P_CONSOLE_SHOWCMD)) {
				IOConsoleOutputStream stdout = console.newStdout();
				stdout.write(displayString);
				stdout.close();
			}
			
			output(p, console);			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private String join(ArrayList<String> cmd, int start) {
		StringBuilder out = new StringBuilder();
		for (int i=start; i<cmd.size(); i++) {
			String piece = cmd.get(i);
			if (i != start) { out.append(' '); }
			out.append(piece);
		}
		return out.toString();
	}

	private void output(Process p, PowerShellConsole console) {
		Gobbler gout = new Gobbler(p.getInputStream(), console.newStdout());
		Gobbler gerr = new Gobbler(p.getErrorStream(), console.newStderr());

		// Each pipe is drained on its own thread, so a full stderr pipe cannot stall the process
		// while stdout is being read.
		new Thread(gout).start();
		new Thread(gerr).start();
	}

	private class Gobbler implements Runnable {
		private InputStream in;
		private OutputStream out;

		public Gobbler(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[32];
			int count = 0;
			try {
				// A read into the 32-byte buffer blocks until data arrives or the stream ends; -1
				// ends the loop, and the zero-count branch falls back to a single-byte read.
				while ((count = in.read(buffer)) >= 0) {
					if (count == 0) {
						int single = in.read();
						if (single == -1) { break; }
						out.write(single);
					} else {
						out.write(buffer, 0, count);
					}
				}

				out.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
