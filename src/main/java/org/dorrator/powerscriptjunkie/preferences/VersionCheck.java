/*
 * Runs a PowerShell executable with a command that prints its product version. It records the
 * first output line as the version, or the first error line and an exit code. Callers construct it
 * with the executable path, optionally set a listener, and run it on a thread. The listener is
 * called from that thread once the fields are filled.
 */
package org.dorrator.powerscriptjunkie.preferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Class to retrieve powershell version number
 *
 */
public class VersionCheck implements Runnable {

	public interface CompletionListener {
		public void onComplete(VersionCheck source);
	}

	private String powershell;

	private String version;

	private String error;

	private boolean versionSet = false;

	private boolean run = false;

	private int returnCode;

	private CompletionListener listener;

	public VersionCheck(String powershell) {
		this.powershell = powershell;
	}

	public void setCompletionListener(CompletionListener listener) {
		this.listener = listener;
	}

	public boolean isVersionSet() {
		return versionSet;
	}

	public boolean isRun() {
		return run;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Also true for exceptions and empty output, since run forces returnCode to 1 in both cases.
	 */
	public boolean isError() {
		if (returnCode != 0)
			return true;
		return false;
	}

	public String getError() {
		return error;
	}

	public int getReturnCode() {
		return returnCode;
	}

	@Override
	public void run() {
		run = true;
		String[] commandLine = { powershell, "-Command", "&{( Get-command PowerShell ).FileVersionInfo.ProductVersion}" };
		try {
			Process p = Runtime.getRuntime().exec(commandLine);
			// The child gets end-of-input on its standard input instead of an open pipe.
			p.getOutputStream().close();
			// Blocks until exit; output and error are read only afterwards.
			returnCode = p.waitFor();

			if (returnCode != 0) {
				BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				error = err.readLine();
				err.close();
			} else {
				BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
				// Only the first line is kept. For example, exit 0 with no output sets returnCode
				// 1.
				version = out.readLine();
				if (version == null || version.length() == 0) {
					error = "No version number returned.";
					returnCode = 1;
				}
				out.close();
			}

		} catch (Exception e) {
			returnCode = 1;
			// A message ending with this suffix is replaced by the suffix alone plus a period.
			if (e.getMessage() != null && e.getMessage().endsWith("The system cannot find the file specified")) {
				error = "The system cannot find the file specified.";
			} else {
				error = e.getMessage();
			}
			
		}
		// The listener runs on the thread executing run, not the UI thread.
		if (listener != null) {
			listener.onComplete(this);
		}
	}

}
