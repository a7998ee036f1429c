/*
 * Keeps a list of the executable .ps1 files found beneath each configured script directory, and
 * turns those lists into menu actions. start registers for preference changes and creates the
 * Scanner. The Scanner scans once right away on its own thread, then again on a Timer every rescan
 * interval. Results live in the Scanner's cache map, and the scan, directory changes and
 * getScriptActions all lock on that map. A change to the path preference updates the cache keys
 * and rescans; a change to the interval replaces the Scanner and reschedules it. start must run
 * first, since the other methods use the store and scanner it sets.
 */
package org.dorrator.powerscriptjunkie;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.dorrator.powerscriptjunkie.console.PowerShellConsole;
import org.dorrator.powerscriptjunkie.popup.actions.IContextProvider;
import org.dorrator.powerscriptjunkie.popup.actions.ScriptAction;
import org.dorrator.powerscriptjunkie.preferences.PreferenceConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class ScriptManager implements IPropertyChangeListener {

	/**
	 * Timer task that walks each cached directory and replaces its list; cache maps a trimmed
	 * directory path to the absolute paths of the scripts found under it.
	 */
	private class Scanner extends TimerTask {
		
		private HashMap<String, List<String>> cache = new HashMap<String, List<String>>();
		
		public Scanner(String[] directories) {
			setDirectories(directories);
		}

		/**
		 * Reconciles the cache keys with the given directories: new ones get an empty list, kept
		 * ones keep their last results, and unlisted ones are dropped. For example, cache {A, B}
		 * with input [B, C] becomes {B with its old list, C empty}. A fresh scan is then started.
		 */
		public final void setDirectories(String[] directories) {
			// the scan and the menus hold the cache's lock while they use it
			synchronized (cache) {
				HashSet<String> extraDirs = new HashSet<String>(cache.keySet());
				for (String dir: directories) {
					dir = dir.trim();
					if (cache.containsKey(dir)) { 
						extraDirs.remove(dir);
					}
					else {
						cache.put(dir, new ArrayList<String>());
					}
				}
				
				for (String dir: extraDirs) {
					cache.remove(dir);
				}
			}
			
			requestRun();
		}
		
		private void requestRun() {
			new Thread(this).start();
		}
		
		@Override
		public synchronized void run() {
			long startTime = System.nanoTime();
			
			int scriptCount = 0;
			
			List<String> dirs;
			synchronized (cache) {
				dirs = new ArrayList<String>(cache.keySet());
			}
			for (String dir: dirs) {
				List<String> scripts = new ArrayList<String>();
				Stack<File> toEx = new Stack<File>();
				
				toEx.push(new File(dir));
				
				// Depth-first walk with an explicit stack: an entry counts as a script when it is
				// executable and its name ends in .ps1; any other directory is expanded.
				while (toEx.size() > 0) {
					File current = toEx.pop();
					if (current.canExecute() && current.getName().endsWith(".ps1")) {
						scripts.add(current.getAbsolutePath());
						scriptCount++;
					} else if (current.isDirectory()) {
						File[] files = current.listFiles();
						// unreadable directories yield no listing
						if (files != null) {
							for (File f: files) {
								toEx.push(f);
							}
						}
					}
				}	
				synchronized (cache) {
					cache.put(dir, scripts);
				}
			}
			
			long endTime = System.nanoTime();
			long time = System.currentTimeMillis();
			
			// The report goes to a log stream that does not bring the console forward, and it is
			// written only while the show-scan preference is on.
			if (Activator.getDefault().getPreferenceStore().getBoolean(PreferenceConstants.P_CONSOLE_SHOWSCAN)) {
				PowerShellConsole console = Activator.getDefault().getConsole();
				PrintStream out = new PrintStream(console.newStdlog());
				// Elapsed nanoseconds become whole milliseconds, e.g. 2,700,000 ns prints 2 msec;
				// the wall-clock time supplies the date and time stamp.
				out.printf("[%tF %tT] Script scan completed in %d msec. %d scripts loaded.\n", time, time, (endTime - startTime) / 1000000, scriptCount);
				out.close();
			}
		}
		
	}
	
	private IPreferenceStore store;
	private Scanner scanner;
	private Timer timer;
	
	/**
	 * Splits the path preference on the platform path separator and trims each entry so it matches
	 * the cache keys. The result is sorted in case-sensitive String order, so "Z" comes before
	 * "a".
	 */
	public String[] getDirectories() {
		String[] result = store.getString(PreferenceConstants.P_SCRIPT_PATHS).split(File.pathSeparator);
		for (int i=0; i<result.length; i++) {
			result[i] = result[i].trim();
		}
		Arrays.sort(result, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		return result;
	}
	
	/**
	 * Builds one ScriptAction per cached script while holding the cache lock; a directory with no
	 * cache entry, or one not scanned yet, yields an empty array.
	 */
	public Action[] getScriptActions(final String dir, IContextProvider provider) {
		synchronized(scanner.cache) {
			List<String> list = scanner.cache.get(dir);
			if (list == null) { return new Action[0]; }
			Action[] result = new Action[list.size()];
			for (int j=0; j<result.length; j++) {
				result[j] = new ScriptAction(dir, list.get(j), provider);
			}
			
			return result;
		}
	}

	public void stop() {
		store.removePropertyChangeListener(this);
		timer.cancel();
	}

	public void start(IPreferenceStore store) {
		this.store = store;
		this.store.addPropertyChangeListener(this);
		scanner = new Scanner(store.getString(PreferenceConstants.P_SCRIPT_PATHS).split(File.pathSeparator));
		timer = new Timer("scriptScanTimer");
		// The first delay and the period both equal the interval in milliseconds; Timer rejects a
		// period that is not positive, so the stored interval must be at least one second.
		timer.schedule(scanner, getRescanInterval(), getRescanInterval());
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getProperty().equals(PreferenceConstants.P_SCRIPT_PATHS)) {
			scanner.setDirectories(event.getNewValue().toString().split(File.pathSeparator));
		}
		
		if (event.getProperty().equals(PreferenceConstants.P_RESCAN_INTERVAL)) {
			// A cancelled TimerTask cannot be scheduled again, so a new Scanner is built for the
			// new interval; its constructor also starts an immediate scan.
			scanner.cancel();
			
			synchronized (scanner.cache) {
				scanner = new Scanner(store.getString(PreferenceConstants.P_SCRIPT_PATHS).split(File.pathSeparator));
			}
			
			timer.schedule(scanner, getRescanInterval(), getRescanInterval());
		}
	}

	private long getRescanInterval() {
		// The preference holds seconds, e.g. 60 becomes 60000 ms.
		return 1000*(store.getInt(PreferenceConstants.P_RESCAN_INTERVAL));
	}

	public String getPowershell() {
		return store.getString(PreferenceConstants.P_POWERSHELL).trim();
	}
}
