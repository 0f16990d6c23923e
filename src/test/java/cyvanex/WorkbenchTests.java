/*
 * Runs as an IStartup hook: once the workbench is up, earlyStartup runs the listed test classes
 * through the JUnit Platform launcher with only the Jupiter engine, prints each test's status, the
 * failures and the counts, and ends the JVM. Eclipse calls earlyStartup off the UI thread, so
 * tests reach widgets through ui, which runs code with syncExec and rethrows what it threw there.
 * file and find are the other shared helpers: one writes workspace files for the editor to open,
 * the other collects widgets of a type.
 */
package cyvanex;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;

/**
 * Runs the tests once the workbench is up, prints "N passed, N failed" and
 * ends the workbench with status 1 on a failure.
 */
public class WorkbenchTests implements IStartup {
	/**
	 * Each name is loaded through this class's loader; a test class left out of this list is never
	 * run.
	 */
	static final String[] TESTS = { "cyvanex.PluginTest", "cyvanex.editors.IniFileTest", "cyvanex.editors.MultiPageEditorTest",
			"cyvanex.editors.EditISOTest", "cyvanex.preferences.IsoBuilderPageTest", "cyvanex.popup.actions.IsoBuilderPopupActionTest" };

	public void earlyStartup() {
		// Auto-registration is off, so only the Jupiter engine added here discovers tests and no
		// other engine on the class path runs.
		Launcher launcher = LauncherFactory.create(LauncherConfig.builder()
				.enableTestEngineAutoRegistration(false).addTestEngines(new JupiterTestEngine()).build());
		SummaryGeneratingListener summary = new SummaryGeneratingListener();
		LauncherDiscoveryRequestBuilder request = LauncherDiscoveryRequestBuilder.request();
		for (String test : TESTS)
			request.selectors(selectClass(getClass().getClassLoader(), test));
		launcher.execute(request.build(), summary, new TestExecutionListener() {
			public void executionFinished(TestIdentifier test, TestExecutionResult result) {
				// Only leaf tests are printed; containers such as the test classes also finish but
				// are skipped.
				if (test.isTest())
					System.out.println(result.getStatus() + " " + test.getDisplayName());
			}
		});
		TestExecutionSummary s = summary.getSummary();
		s.printFailuresTo(new PrintWriter(System.out, true), 12);
		System.out.println(s.getTestsSucceededCount() + " passed, " + s.getTotalFailureCount() + " failed");
		// System.exit ends the whole workbench process; the status is 0 only when no test failed.
		System.exit(s.getTotalFailureCount() == 0 ? 0 : 1);
	}

	/** Runs code on the UI thread and hands back its result or its exception. */
	public static <T> T ui(Callable<T> code) throws Exception {
		// The lambda can't assign locals, so slot 0 holds the result and slot 1 whatever was
		// thrown.
		Object[] result = new Object[2];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = code.call();
			} catch (Throwable t) {
				result[1] = t;
			}
		});
		if (result[1] instanceof Exception)
			throw (Exception) result[1];
		// A failed assertion on the UI thread is an Error, so it comes through here and fails the
		// calling test as usual.
		if (result[1] != null)
			throw (Error) result[1];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Writes a file of the workspace project "p", which is made when missing. */
	public static IFile file(String name, String text) throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("p");
		if (!p.exists())
			p.create(null);
		p.open(null);
		File f = p.getLocation().append(name).toFile();
		Files.writeString(f.toPath(), text);
		// The file is written straight to disk, so the workspace must be refreshed before the
		// IFile is in sync with it.
		p.refreshLocal(IResource.DEPTH_INFINITE, null);
		return p.getFile(name);
	}

	/** The controls of a type below a composite. */
	public static <T extends Control> List<T> find(Composite c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : c.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(find((Composite) child, type));
		}
		return found;
	}
}
