/*
 * Tests the ISO Builder popup action end to end by writing a settings file and a package file,
 * running the action the way its menu does, then reading the console text and the files the build
 * leaves in a temporary directory. Each test gets its own instance, so each works in a fresh
 * directory. The last test drives StreamGobbler directly and checks how it sorts tool output into
 * normal, error and debug streams.
 */
package cyvanex.popup.actions;

import static cyvanex.WorkbenchTests.file;
import static cyvanex.WorkbenchTests.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsole;
import org.junit.jupiter.api.Test;

import cyvanex.Activator;

class IsoBuilderPopupActionTest {
	File dir = Files.createTempDirectory("isoe").toFile();

	/**
	 * Declared only so the field initializer above may throw the IOException from
	 * createTempDirectory.
	 */
	IsoBuilderPopupActionTest() throws Exception {
	}

	/** Runs the action as the menu does and gives the console's text once it shows last. */
	private String build(IFile isoe, String last) throws Exception {
		IsoBuilderPopupAction action = new IsoBuilderPopupAction();
		// The waiting loop uses Display.getCurrent().readAndDispatch(), so this lambda must run on
		// the display thread.
		return ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
			// Selection, then active part, then run, as the workbench calls them before a menu
			// item fires.
			action.selectionChanged(null, new StructuredSelection(isoe));
			action.setActivePart(null, page.getActivePart());
			action.run(null);
			IConsole[] consoles = ConsolePlugin.getDefault().getConsoleManager().getConsoles();
			// The newest console is taken as the one the action just opened.
			IOConsole console = (IOConsole) consoles[consoles.length - 1];
			// Events are pumped for up to ten seconds so the action's output can reach the
			// console, with a 20 ms sleep whenever no event is waiting. If the marker never
			// appears, the text read so far is still returned, so the failing assertion can show
			// it.
			long end = System.currentTimeMillis() + 10000;
			while (!console.getDocument().get().contains(last) && System.currentTimeMillis() < end)
				if (!Display.getCurrent().readAndDispatch())
					Thread.sleep(20);
			return console.getDocument().get();
		});
	}

	private IFile settings(String cdImage, String pkg) throws Exception {
		file("disk.pkg", pkg);
		// The cdImage argument goes after the fixed CDImage keys, so a test can add keys or repeat
		// one such as size or createCdImage with another value.
		return file("disk.isoe", "[CDImage]\ncreateCdImage = true\nisoName = disk\nisoImageLabel = My Disk\nsize = 12\n"
				+ "buildDir = " + dir + "/build\n" + cdImage + "\n[ZipFile]\ncreateZipFile = true\nzipName = disk.zip\n");
	}

	@Test
	void buildsTheImageWithAutorunAndTheZip() throws Exception {
		File docs = new File(dir, "docs");
		new File(docs, "en").mkdirs();
		Files.writeString(new File(docs, "readme.txt").toPath(), "read me");
		Files.writeString(new File(docs, "en/real.txt").toPath(), "guide");
		Files.writeString(new File(docs, "setup.exe").toPath(), "exe");
		// an empty Extra, a file renamed in the tree (its real name third) and one on CD Root
		IFile isoe = settings("autoRun = true\ncmd = open\nexeName = setup.exe\nextraCmds = \n", "[docs]\nreadme.txt = t,"
				+ docs + "\n[docs/en]\nguide.txt = t," + docs + "/en,real.txt\n[CD Root]\nsetup.exe = t," + docs + "\n");

		String console = build(isoe, "Create of ZipFile done.");
		assertTrue(console.contains("ISO Builder: Done"), console);
		// isoinfo -f lists every path in the image, in ISO 9660 form: upper case with a ;1 version
		// suffix.
		Process isoinfo = new ProcessBuilder("isoinfo", "-f", "-i", dir + "/build/disk.iso").start();
		List<String> listing = List.of(new String(isoinfo.getInputStream().readAllBytes()).split("\n"));
		assertTrue(listing.containsAll(List.of("/AUTORUN.INF;1", "/DOCS/README.TXT;1", "/DOCS/EN/GUIDE.TXT;1", "/SETUP.EXE;1")),
				listing.toString());
		// The tree name guide.txt holds the content of real.txt, the third field of its package
		// entry.
		assertEquals("guide", Files.readString(new File(dir, "build/isodir/docs/en/guide.txt").toPath()));
		// With cmd = open and exeName = setup.exe, the autorun file has one CRLF-terminated line,
		// open=setup.exe.
		assertEquals("[autorun]\r\nopen=setup.exe\r\n", Files.readString(new File(dir, "build/isodir/Autorun.inf").toPath()));
		try (ZipFile zip = new ZipFile(new File(dir, "build/disk.zip"))) {
			assertNotNull(zip.getEntry("disk.iso"));
		}

		// a rebuild without the docs, with an empty entry in Extra
		console = build(settings("extraCmds = -r, ,-J\n", "[CD Root]\nsetup.exe = t," + docs + "\n"), "Create of ZipFile done.");
		assertTrue(console.contains("ISO Builder: Done"), console);
		// The staging directory from the first build must not keep docs once the package drops
		// them.
		assertFalse(new File(dir, "build/isodir/docs").exists());
	}

	@Test
	void refusalsAreReportedInTheConsole() throws Exception {
		String readme = "[docs]\nreadme.txt = t," + dir + "/missing\n";
		assertTrue(build(settings("", readme), "ISO Builder").contains("Copy failed for file " + dir + "/missing/readme.txt"));
		// A failed copy stops the build before the mkiso.bat script is written.
		assertFalse(new File(dir, "build/mkiso.bat").exists());

		IFile isoe = settings("size = 665,600\n", readme);
		// A size equal to the limit is refused too.
		assertTrue(build(isoe, "kb").contains("You have 665,600 kb defined and can only hold 665,600 kb"));

		isoe = settings("createCdImage = false\n", readme);
		assertTrue(build(isoe, "checked").contains("Create ISO checkbox is not checked."));

		String isoePath = Activator.getDefault().getPluginPreferences().getString("isoePathPref");
		// Pointing the tool path at a directory that does not exist must be reported, and the
		// finally block puts the user's path back.
		Activator.getDefault().getPluginPreferences().setValue("isoePathPref", dir + "/none");
		try {
			assertTrue(build(isoe, "not found").contains("Error: ISO Builder not found at " + dir + "/none"));
		} finally {
			Activator.getDefault().getPluginPreferences().setValue("isoePathPref", isoePath);
		}

		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(new ByteArrayOutputStream());
		// A missing input is reported on the error stream and the call still returns true.
		assertTrue(new CreateDeployZipFile(out, new PrintStream(err)).createZipArchive(dir.getPath(), "d.zip", List.of("x.iso")));
		assertEquals("Error: Missing file " + dir + "/x.iso\n", err.toString());
		// an archive that can't be written
		Files.writeString(new File(dir, "y.iso").toPath(), "iso");
		// A directory named y.zip blocks the archive from being written.
		new File(dir, "y.zip").mkdir();
		assertTrue(new CreateDeployZipFile(out, new PrintStream(err)).createZipArchive(dir.getPath(), "y.zip", List.of("y.iso")));
	}

	@Test
	void toolOutputIsFilteredForTheConsole() throws Exception {
		String lines = "Error: bad\nCompiling: a.c\nLinking: a\nother\nDebug: x\n"
				+ "mingw32-make: *** No rule to make target `foo.c', needed by `all'.  Stop.\n"
				+ "before\nmingw32-make: *** [all] Error 2\n";
		for (boolean debug : new boolean[] { false, true }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream(), bug = new ByteArrayOutputStream();
			// run() is called directly, so the filtering happens on the test thread before the
			// asserts.
			new StreamGobbler(new ByteArrayInputStream(lines.getBytes()), new PrintStream(out), new PrintStream(err),
					new PrintStream(bug), debug).run();
			// The line other is dropped, while before, which follows the make error, is kept.
			assertEquals("Error: bad\nCompiling: a.c\nLinking: a\nbefore\nmingw32-make: *** [all] Error 2\n", out.toString());
			// A make "No rule to make target" line becomes a short missing-file error.
			assertEquals("Error: File missing 'foo.c'\n", err.toString());
			assertEquals(debug ? "Debug: x\n" : "", bug.toString());
		}
	}
}
