/*
 * Starts one Equinox framework per JVM with its configuration and workspace under target, runs the
 * workbench application on a separate daemon thread and polls up to 120 seconds for it to come up.
 * The plug-in bundle found there loads the test class, and the static display and syncExec found
 * through the workbench bundle are then used to run each test's statement on the UI thread, with
 * any failure rethrown to JUnit.
 */
package org.dorrator.powerscriptjunkie;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Runs a test class inside an Eclipse IDE workbench started in this JVM from
 * target/test-config (laid out by run.sh), where the plug-in and its test
 * fragment are installed: the class is loaded through the plug-in's bundle and
 * each test runs in the workbench's UI thread.
 */
public class WorkbenchRunner extends BlockJUnit4ClassRunner {

	/**
	 * Set once by start and shared by every runner instance in this JVM.
	 */
	private static Bundle plugin;
	private static Object display;
	private static Method syncExec;

	public WorkbenchRunner(Class<?> test) throws Exception {
		super(start().loadClass(test.getName()));
	}

	private static synchronized Bundle start() throws Exception {
		// Synchronized with this check, so the framework starts only once however many test
		// classes use this runner.
		if (plugin != null) { return plugin; }
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.configuration.area", new File("target/test-config").getAbsolutePath());
		properties.put("osgi.instance.area", new File("target/test-workspace").getAbsolutePath());
		properties.put("eclipse.application", "org.eclipse.ui.ide.workbench");
		properties.put("eclipse.consoleLog", "true");
		// Exporting org.junit from the system bundle makes the bundles use the same JUnit classes
		// as this runner.
		properties.put("org.osgi.framework.system.packages.extra", "org.junit");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		Thread ui = new Thread(new Runnable() {
			public void run() {
				try {
					// run blocks until the workbench exits, hence the separate daemon thread,
					// which does not keep the JVM alive.
					EclipseStarter.run(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "Workbench");
		ui.setDaemon(true);
		ui.start();

		Bundle workbench = null;
		for (Bundle bundle: context.getBundles()) {
			if (bundle.getSymbolicName().equals(Activator.PLUGIN_ID)) { plugin = bundle; }
			if (bundle.getSymbolicName().equals("org.eclipse.ui.workbench")) { workbench = bundle; }
		}
		Class<?> platformUI = workbench.loadClass("org.eclipse.ui.PlatformUI");
		// 1200 polls of 100 ms give the workbench 120 seconds to start.
		for (int i = 0; !(Boolean) platformUI.getMethod("isWorkbenchRunning").invoke(null); i++) {
			if (i == 1200) { throw new IllegalStateException("the workbench did not start"); }
			Thread.sleep(100);
		}
		Class<?> displayClass = workbench.loadClass("org.eclipse.swt.widgets.Display");
		display = displayClass.getMethod("getDefault").invoke(null);
		syncExec = displayClass.getMethod("syncExec", Runnable.class);
		return plugin;
	}

	@Override
	protected Statement methodBlock(FrameworkMethod method) {
		final Statement test = super.methodBlock(method);
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				// An exception thrown inside the UI runnable is caught there and rethrown on the
				// calling thread, so JUnit records it against the test.
				final Throwable[] failure = new Throwable[1];
				syncExec.invoke(display, new Runnable() {
					public void run() {
						try {
							test.evaluate();
						} catch (Throwable t) {
							failure[0] = t;
						}
					}
				});
				if (failure[0] != null) { throw failure[0]; }
			}
		};
	}
}
