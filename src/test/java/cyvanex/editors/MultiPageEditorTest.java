/*
 * Drives the multi-page editor for .isoe files in the live workbench. Each instance builds a temp
 * folder of source files with fixed sizes; disk() writes into the workspace an .isoe with every
 * setting and a .pkg listing those files, and the tests open the editor and read private fields of
 * it and of its IsoBuilder form by reflection. Widget work runs through ui, and native dialogs
 * that the code under test opens are answered by timers set before the blocking call, which post
 * key or mouse events or act on the new shell. closeEditors drops every editor unsaved after each
 * test.
 */
package cyvanex.editors;

import static cyvanex.WorkbenchTests.file;
import static cyvanex.WorkbenchTests.find;
import static cyvanex.WorkbenchTests.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import cyvanex.Activator;

class MultiPageEditorTest {
	File dir = Files.createTempDirectory("isoe").toFile();
	String header = "; Comments start with a semicolon.\n";

	/**
	 * The Package Size values asserted in fileTreeMenu depend on these sizes of 2000, 3000 and 1
	 * bytes, plus the files that test adds.
	 */
	MultiPageEditorTest() throws Exception {
		new File(dir, "docs/en").mkdirs();
		Files.writeString(new File(dir, "docs/readme.txt").toPath(), "r".repeat(2000));
		Files.writeString(new File(dir, "docs/en/real.txt").toPath(), "g".repeat(3000));
		Files.writeString(new File(dir, "top.txt").toPath(), "t");
	}

	/** A .isoe with every setting and its .pkg with files in two folders and on CD Root. */
	IFile disk() throws Exception {
		// Each value holds t and the source folder; guide.txt has a third field, real.txt, the
		// name of the file on disk, while the key is the name shown in the tree.
		file("disk.pkg", "[docs]\n\treadme.txt = t," + dir + "/docs\n[docs/en]\n\tguide.txt = t," + dir + "/docs/en,real.txt\n"
				+ "[CD Root]\n\ttop.txt = t," + dir + "\n");
		// additional holds a literal backslash n, which the form is expected to show as a line
		// break.
		return file("disk.isoe", "[CDImage]\ncreateCdImage = true\nisoName = disk.iso\nisoImageLabel = My Disk\n"
				+ "publisherId = Pub\npreparerId = Prep\nextraCmds = -quiet\njulietDir = true\nstartingPeriod = true\n"
				+ "zeroUid = true\ntransTbl = true\nautoRun = true\ncdIcon = app.ico\niconIndex = 2\ncdLabel = Disk\n"
				+ "exeName = setup.exe\ncmd = shellexecute\nadditional = a=1\\nb=2\nbuildDir = " + dir + "/build\nsize = 9\n"
				+ "[ZipFile]\ncreateZipFile = true\nzipName = pack.zip\n");
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	static MultiPageEditor open(IFile f) throws Exception {
		return ui(() -> (MultiPageEditor) IDE.openEditor(page(), f));
	}

	@AfterEach
	void closeEditors() throws Exception {
		ui(() -> page().closeAllEditors(false));
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, so the named field
		// must be declared there and not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	static String text(Object o, String name) throws Exception {
		return ((Text) field(o, name)).getText();
	}

	static boolean checked(Object o, String name) throws Exception {
		return ((Button) field(o, name)).getSelection();
	}

	/** The tree below an item, as name(children...). */
	static String tree(TreeItem ti) {
		String s = ti.getText();
		if (ti.getItemCount() == 0)
			return s;
		s += "(";
		for (TreeItem t : ti.getItems())
			s += tree(t) + " ";
		return s.trim() + ")";
	}

	/** Types into a field as a key press and the text it leaves. */
	static void type(Text t, String s) {
		Event e = new Event();
		// The key event goes first and the text is then set directly, so the field both gets a key
		// press and holds the new text.
		e.keyCode = e.character = 'x';
		t.notifyListeners(SWT.KeyDown, e);
		t.setText(s);
	}

	static void click(Button b) {
		// notifyListeners does not toggle a check box, so the selection is flipped by hand before
		// the Selection and MouseUp events are sent.
		b.setSelection(!b.getSelection());
		b.notifyListeners(SWT.Selection, new Event());
		b.notifyListeners(SWT.MouseUp, new Event());
	}

	static void key(Display d, int type, int keyCode, char c) {
		Event e = new Event();
		e.type = type;
		e.keyCode = keyCode;
		e.character = c;
		// post puts the event in the operating system's queue, so it reaches native dialogs, which
		// notifyListeners on SWT widgets would not.
		d.post(e);
	}

	/** Presses Enter after a while, answering the native dialog the code opens. */
	static void enterLater(int ms) {
		// Must be called before the call that opens the dialog: the timer then fires inside that
		// dialog's modal loop.
		Display d = Display.getCurrent();
		d.timerExec(ms, () -> {
			key(d, SWT.KeyDown, SWT.CR, '\r');
			key(d, SWT.KeyUp, SWT.CR, '\r');
		});
	}

	/**
	 * Clicks Yes, after a while, on the native Yes/No message box the code opens: it stands at the
	 * middle of its parent, with Yes at its bottom right. Gives the timer, to cancel it.
	 */
	static Runnable yesLater(Shell parent) {
		Display d = Display.getCurrent();
		Runnable yes = () -> {
			Rectangle r = parent.getBounds();
			Event e = new Event();
			e.type = SWT.MouseMove;
			e.x = r.x + r.width / 2 + 50;
			e.y = r.y + r.height / 2 + 55;
			// The same event object is posted three times, as a move, then a press and a release
			// of button 1 at the one point.
			d.post(e);
			e.type = SWT.MouseDown;
			e.button = 1;
			d.post(e);
			e.type = SWT.MouseUp;
			d.post(e);
		};
		d.timerExec(1500, yes);
		// The runnable is the timer's key, so passing it to timerExec with -1 cancels the click
		// when it is not needed.
		return yes;
	}

	/** Types a path into the location of the native file dialog the code opens, then Enter. */
	static void chooseLater(String path) {
		Display d = Display.getCurrent();
		d.timerExec(1500, () -> {
			// Ctrl+L asks the file dialog for its location field; the path follows at 2200 ms and
			// Enter at 2900 ms, so each step lands after the one before has taken effect.
			key(d, SWT.KeyDown, SWT.CTRL, (char) 0);
			key(d, SWT.KeyDown, 0, 'l');
			key(d, SWT.KeyUp, 0, 'l');
			key(d, SWT.KeyUp, SWT.CTRL, (char) 0);
		});
		d.timerExec(2200, () -> {
			for (char c : path.toCharArray()) {
				key(d, SWT.KeyDown, 0, c);
				key(d, SWT.KeyUp, 0, c);
			}
		});
		enterLater(2900);
	}

	/** Runs code on the shell with the title once the code under test opened it, then closes it. */
	static void onShellLater(String title, java.util.function.Consumer<Shell> code) {
		Display d = Display.getCurrent();
		d.timerExec(1500, () -> {
			for (Shell s : d.getShells())
				if (title.equals(s.getText()) && s.isVisible()) {
					code.accept(s);
					if (!s.isDisposed())
						s.close();
				}
		});
	}

	static void menu(IsoBuilder b, String item, String... path) throws Exception {
		Tree tree = field(b, "fileListTree");
		// Item 0 is the CD Root item; each name picks the matching child of the item reached so
		// far, and a name with no match leaves the walk on the last match.
		TreeItem ti = tree.getItem(0);
		for (String p : path)
			for (TreeItem t : ti.getItems())
				if (t.getText().equals(p))
					ti = t;
		tree.setSelection(ti);
		menu(tree, item);
	}

	/** Picks an item of the tree's menu, with the tree's selection as it is. */
	static void menu(Tree tree, String item) {
		// Every item with that text gets a Selection event; the tree must have a menu.
		for (MenuItem m : tree.getMenu().getItems())
			if (item.equals(m.getText()))
				m.notifyListeners(SWT.Selection, new Event());
	}

	/** Names the item being edited in the tree, as Enter does, or as a click elsewhere does. */
	static void enterName(IsoBuilder b, String name, int how) throws Exception {
		Tree tree = field(b, "fileListTree");
		Text t = find(tree, Text.class).get(0);
		t.setText(name);
		Event e = new Event();
		e.detail = SWT.TRAVERSE_RETURN;
		// With SWT.Traverse the detail TRAVERSE_RETURN stands for Enter; with SWT.FocusOut the
		// same event stands for a click elsewhere.
		t.notifyListeners(how, e);
	}

	static void enterName(IsoBuilder b, String name) throws Exception {
		enterName(b, name, SWT.Traverse);
	}

	@Test
	void opensWithEverySettingAndTheFileTree() throws Exception {
		IsoBuilder b = field(open(disk()), "isoBuilder");
		ui(() -> {
			assertEquals("disk.iso My Disk Pub Prep -quiet setup.exe app.ico 2 Disk pack.zip 9 " + dir + "/build",
					String.join(" ", text(b, "isoName"), text(b, "isoImageLabel"), text(b, "publisherId"), text(b, "preparerId"),
							text(b, "extraCmds"), text(b, "exeName"), text(b, "cdIcon"), text(b, "iconIndex"), text(b, "cdLabel"),
							text(b, "zipName"), text(b, "packageSize"), text(b, "buildDir")));
			assertEquals("a=1\nb=2", text(b, "additional").replace("\r", ""));
			assertEquals("shellexecute", ((org.eclipse.swt.widgets.Combo) field(b, "cmdCombo")).getText());
			for (String box : new String[] { "createCdImageButton", "jolietDirectoryButton", "allowStartingPeriodButton",
					"zeroUidButton", "createTranstblButton", "autoRunCdButton", "createZipFileButton" })
				assertTrue(checked(b, box), box);
			// autoRun is true in the fixture, and the autorun fields follow that box.
			assertTrue(((Text) field(b, "exeName")).getEnabled());
			// Section docs/en shows as item en under docs, and the entries of CD Root hang
			// directly under the root item.
			assertEquals("CD Root(docs(en(guide.txt) readme.txt) top.txt)", tree(((Tree) field(b, "fileListTree")).getItem(0)));
			return null;
		});

		IFile bare = file("bare.isoe", "[CDImage]\nisoName = bare.iso\n");
		boolean[] asked = new boolean[1];
		MultiPageEditor ed = ui(() -> {
			enterLater(1500);
			// The flag timer fires at 1400 ms, before the Enter at 1500 ms; it can only have run
			// before openEditor returns if opening blocked in a modal loop, which is what the
			// assert checks.
			Display.getCurrent().timerExec(1400, () -> asked[0] = true);
			MultiPageEditor opened = (MultiPageEditor) IDE.openEditor(page(), bare);
			assertTrue(asked[0], "the message about the build directory was shown");
			return opened;
		});
		String isoePath = Activator.getDefault().getPluginPreferences().getString("isoePathPref");
		// bare.isoe has no buildDir, so it is filled in as isoePathPref plus /build, the editor
		// starts dirty, and a bare.pkg is written starting with the header.
		assertEquals(isoePath + "/build", ui(() -> text(field(ed, "isoBuilder"), "buildDir")));
		assertTrue(ui(() -> ed.isDirty()));
		assertTrue(Files.readString(bare.getLocation().toFile().toPath().resolveSibling("bare.pkg")).startsWith(header));
	}

	@Test
	void editingRecordsTheSettingsAndMarksTheEditorDirty() throws Exception {
		MultiPageEditor ed = open(disk());
		IsoBuilder b = field(ed, "isoBuilder");
		IniFile dep = field(ed, "iniDep");
		ui(() -> {
			assertFalse(ed.isDirty());
			type(field(b, "isoName"), "cd");
			assertTrue(ed.isDirty());
			type(field(b, "zipName"), "pack2");
			type(field(b, "publisherId"), "Me");
			// isoName and zipName get their extensions on store, so "cd" becomes cd.iso and
			// "pack2" becomes pack2.zip.
			assertEquals("cd.iso pack2.zip Me", dep.getSectionValueAsString("CDImage", "isoName") + " "
					+ dep.getSectionValueAsString("ZipFile", "zipName") + " " + dep.getSectionValueAsString("CDImage", "publisherId"));
			// Two clicks: the first clears autoRun and disables cdLabel, the second restores both,
			// so the stored value ends true.
			click(field(b, "autoRunCdButton"));
			assertFalse(((Text) field(b, "cdLabel")).getEnabled());
			click(field(b, "autoRunCdButton"));
			assertTrue(((Text) field(b, "cdLabel")).getEnabled());
			assertTrue(dep.getSectionValueAsBoolean("CDImage", "autoRun"));
			click(field(b, "zeroUidButton"));
			assertFalse(dep.getSectionValueAsBoolean("CDImage", "zeroUid"));
			return null;
		});
	}

	@Test
	void saveWritesTheSettingsAndTheFileListAndClearsTheDirtyMark() throws Exception {
		IFile isoe = disk();
		MultiPageEditor ed = open(isoe);
		ui(() -> {
			type(field(field(ed, "isoBuilder"), "additional"), "x=1\ny=2");
			page().saveEditor(ed, false);
			assertFalse(ed.isDirty());
			return null;
		});
		File f = isoe.getLocation().toFile();
		String saved = Files.readString(f.toPath());
		// The two-line text of additional is saved on one line with a literal \n, below the
		// header.
		assertTrue(saved.startsWith(header) && saved.contains("\n[CDImage]\n") && saved.contains("\nadditional = x=1\\ny=2\n"), saved);
		assertEquals(header, Files.readString(f.toPath().resolveSibling("disk.pkg")).substring(0, header.length()));
		assertTrue(Files.readString(f.toPath().resolveSibling("disk.pkg")).contains("[docs/en]\n\tguide.txt = t," + dir + "/docs/en,real.txt\n"));
		closeEditors();
		IsoBuilder b = field(open(isoe), "isoBuilder");
		ui(() -> {
			assertEquals("x=1\ny=2", text(b, "additional").replace("\r", ""));
			assertEquals("CD Root(docs(en(guide.txt) readme.txt) top.txt)", tree(((Tree) field(b, "fileListTree")).getItem(0)));
			return null;
		});

		// a file list that can't be written: the error is shown and the editor stays dirty
		IFile cant = file("cant.isoe", "[CDImage]\nbuildDir = " + dir + "/build\n");
		// A folder at the path of cant.pkg makes writing the file list fail; the timed Enter
		// answers the error shown during the save.
		new File(f.getParentFile(), "cant.pkg").mkdir();
		MultiPageEditor ed2 = open(cant);
		ui(() -> {
			type(field(field(ed2, "isoBuilder"), "publisherId"), "Me");
			enterLater(1500);
			page().saveEditor(ed2, false);
			assertTrue(ed2.isDirty());
			return null;
		});
	}

	@Test
	void fileTreeMenu() throws Exception {
		Files.writeString(new File(dir, "one.txt").toPath(), "1");
		new File(dir, "src/sub").mkdirs();
		Files.writeString(new File(dir, "src/a.txt").toPath(), "a".repeat(1500));
		Files.writeString(new File(dir, "src/sub/b.txt").toPath(), "b");
		MultiPageEditor ed = open(disk());
		IsoBuilder b = field(ed, "isoBuilder");
		IniFile pkg = field(ed, "iniPkg");
		Preferences prefs = Activator.getDefault().getPluginPreferences();
		ui(() -> {
			// Package Size recomputes the size field from the listed files; the fixture's three
			// files give 6.
			menu(b, "Package Size");
			assertEquals("6", text(b, "packageSize"));
			menu(b, "New Folder", "docs");
			enterName(b, "new");
			chooseLater(dir + "/one.txt");
			menu(b, "Add File(s)", "docs", "new");
			assertEquals("t," + dir, pkg.getSectionValueAsString("docs/new", "one.txt"));
			// lastDirPref is set to docs before Add Folder and then expected to hold the parent of
			// the chosen src folder.
			prefs.setValue("lastDirPref", dir + "/docs");
			chooseLater(dir + "/src");
			menu(b, "Add Folder");
			// The added folder becomes section src and its subfolder src/sub, each value pointing
			// at its own source folder.
			assertEquals("t," + dir + "/src/sub", pkg.getSectionValueAsString("src/sub", "b.txt"));
			assertEquals(dir.getPath(), prefs.getString("lastDirPref"));
			assertEquals("10", text(b, "packageSize"));
			menu(b, "Rename", "docs", "readme.txt");
			enterName(b, "intro.txt");
			// Renaming a file keeps its old name as the third field, as IniFile.renameValuePair
			// does.
			assertEquals("t," + dir + "/docs,readme.txt", pkg.getSectionValueAsString("docs", "intro.txt"));
			menu(b, "Rename", "top.txt");
			enterName(b, "first.txt", SWT.FocusOut);
			assertEquals("t," + dir + ",top.txt", pkg.getSectionValueAsString("CD Root", "first.txt"));
			assertEquals(false, ((Tree) field(b, "fileListTree")).getItem(0).getItem(1).getData("isdir"));
			menu(b, "Rename", "docs");
			enterName(b, "doc");
			// Renaming docs also renames docs/en and docs/new in place; the src sections added
			// later come last.
			assertEquals("[doc, doc/en, CD Root, doc/new, src, src/sub]", java.util.Arrays.toString(pkg.getSectionNames()));
			menu(b, "Package Size");
			assertEquals("10", text(b, "packageSize"));
			menu(b, "Set Autorun Exe", "src", "a.txt");
			assertEquals("src/a.txt", text(b, "exeName"));
			String[] props = new String[1];
			onShellLater("File Properties", s -> {
				props[0] = "";
				for (Text t : find(s, Text.class))
					props[0] += t.getText() + " ";
			});
			menu(b, "Properties", "doc", "en", "guide.txt");
			// The fields, in widget order, hold the shown name, the real name from the third
			// field, a further value, the folder on the disc and the source folder.
			assertEquals("guide.txt real.txt 2 /doc/en " + dir + "/docs/en ", props[0]);
			yesLater(b.getShell());
			menu(b, "Remove", "doc", "en", "guide.txt");
			assertNull(pkg.getSectionValueAsString("doc/en", "guide.txt"));
			assertEquals("7", text(b, "packageSize"));
			// CD Root itself is not removed
			Runnable yes = yesLater(b.getShell());
			menu(b, "Remove");
			// Remove returned with CD Root still there, so the pending click is cancelled before
			// it can land on a later dialog.
			Display.getCurrent().timerExec(-1, yes);
			assertEquals("[doc, doc/en, CD Root, doc/new, src, src/sub]", java.util.Arrays.toString(pkg.getSectionNames()));
			// with nothing selected, files and folders go on CD Root
			Tree tree = field(b, "fileListTree");
			// With no selection, added files and folders go under CD Root, and an added folder
			// becomes a section named after itself, here sub.
			tree.deselectAll();
			chooseLater(dir + "/one.txt");
			menu(tree, "Add File(s)");
			assertEquals("t," + dir, pkg.getSectionValueAsString("CD Root", "one.txt"));
			tree.deselectAll();
			chooseLater(dir + "/src/sub");
			menu(tree, "Add Folder");
			assertEquals("t," + dir + "/src/sub", pkg.getSectionValueAsString("sub", "b.txt"));
			assertEquals("CD Root(doc(en intro.txt new(one.txt)) first.txt src(sub(b.txt) a.txt) one.txt sub(b.txt))", tree(tree.getItem(0)));
			return null;
		});
	}

	@Test
	void helpIconsOpenTheHelpPage() throws Exception {
		IsoBuilder b = field(open(disk()), "isoBuilder");
		List<String> pages = new ArrayList<String>();
		ui(() -> {
			for (CLabel help : find(b, CLabel.class))
				if (help.getImage() != null) {
					onShellLater("Help", s -> {
						Browser browser = find(s, Browser.class).get(0);
						long end = System.currentTimeMillis() + 10000;
						while (!"ISO Builder Help".equals(browser.evaluate("return document.title")) && System.currentTimeMillis() < end)
							Display.getCurrent().readAndDispatch();
						pages.add(browser.evaluate("return document.title") + " " + browser.getUrl());
					});
					help.notifyListeners(SWT.MouseUp, new Event());
				}
			return null;
		});
		// Resolved against the working directory; the first icon points at the Autorun anchor, the
		// second at the page itself.
		String page = "ISO Builder Help file://" + new File("stubs/isobuilder/help/ISOHelp.html").getAbsolutePath();
		assertEquals(List.of(page + "#Autorun", page), pages);
	}

	@Test
	void saveAsWritesUnderANewNameAndClosingTheProjectClosesTheEditor() throws Exception {
		IFile isoe = disk();
		MultiPageEditor ed = open(isoe);
		File f = isoe.getLocation().toFile();
		ui(() -> {
			TextEditor text = field(ed, "editor");
			org.eclipse.jface.text.IDocument doc = text.getDocumentProvider().getDocument(text.getEditorInput());
			type(field(field(ed, "isoBuilder"), "isoName"), "saved");
			page().saveEditor(ed, false);
			assertTrue(doc.get().contains("\nisoName = saved.iso\n"), "the text page shows what the form saved");
			// An edit on the text page makes the editor dirty, and saving keeps that edit at the
			// top of the file.
			doc.replace(0, 0, "; note\n");
			assertTrue(ed.isDirty());
			page().saveEditor(ed, false);
			assertFalse(ed.isDirty());
			assertTrue(Files.readString(f.toPath()).startsWith("; note\n" + header));
			onShellLater("Save As", s -> {
				for (Text t : find(s, Text.class))
					if ("disk.isoe".equals(t.getText()))
						t.setText("copy.isoe");
				s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
			});
			ed.doSaveAs();
			return null;
		});
		assertEquals(Files.readString(f.toPath()), Files.readString(f.toPath().resolveSibling("copy.isoe")));
		isoe.getProject().close(null);
		assertEquals(0, (int) ui(() -> {
			long end = System.currentTimeMillis() + 5000;
			// Closing the project closes the editor only as events are processed, so events are
			// pumped for up to 5 seconds.
			while (page().getEditorReferences().length > 0 && System.currentTimeMillis() < end)
				Display.getCurrent().readAndDispatch();
			return page().getEditorReferences().length;
		}));
	}

	@Test
	void autorunAndZipFieldsAllShowWithTheEditorMaximized() throws Exception {
		MultiPageEditor ed = open(disk());
		IsoBuilder b = field(ed, "isoBuilder");
		ui(() -> {
			b.getShell().setBounds(Display.getCurrent().getPrimaryMonitor().getClientArea());
			page().setPartState(page().getReference(ed), IWorkbenchPage.STATE_MAXIMIZED);
			// setActivePage is protected in MultiPageEditorPart, so it is called by reflection to
			// show page 1, the form.
			Method showForm = MultiPageEditorPart.class.getDeclaredMethod("setActivePage", int.class);
			showForm.setAccessible(true);
			showForm.invoke(ed, 1);
			long end = System.currentTimeMillis() + 2000;
			while (System.currentTimeMillis() < end)
				Display.getCurrent().readAndDispatch();
			for (Group g : find(b, Group.class))
				if (g.getText().equals("Autorun.inf") || g.getText().equals("ZIP File"))
					for (Control c : g.getChildren()) {
						Rectangle r = c.getBounds();
						// Each control must have some height and its bottom row inside the group's
						// client area, so none is cut off.
						assertTrue(r.height > 0 && g.getClientArea().contains(r.x, r.y + r.height - 1), c.toString());
					}
			return null;
		});
	}
}
