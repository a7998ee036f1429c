package org.dorrator.powerscriptjunkie.preferences;

/**
 * Keys into the plug-in preference store; each doc comment names the stored type. Renaming a key
 * string leaves values users already saved under the old key unread.
 */
public class PreferenceConstants {

	/**
	 * Path to Powershell executable
	 * @type String
	 */
	public static final String P_POWERSHELL = "powershell";
	
	/**
	 * Powershell version
	 * @type String
	 */
	public static final String P_VERSION = "version";
	
	/**
	 * The list of path to look up scripts
	 * @type String
	 */
	public static final String P_SCRIPT_PATHS = "scriptpaths";
	
	/**
	 * The rescan interval in seconds
	 * @type Integer
	 */
	public static final String P_RESCAN_INTERVAL = "rescan";
	
	/**
	 * The presentation style for script menu (Tree, Flat, etc.)
	 * @type String
	 */
	public static final String P_SCRIPT_PRESENTATION = "presentation"; 
	
	/**
	 * Show Scan output in console
	 * @type Boolean
	 */
	public static final String P_CONSOLE_SHOWSCAN = "consolescan";
	
	/**
	 * Show script command in console
	 * @type Boolean
	 */
	public static final String P_CONSOLE_SHOWCMD = "consolecmd";
	
}
