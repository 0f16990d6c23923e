/*
 * Provides an SWT panel that edits two IniFile objects. iniDep holds the CDImage and ZipFile
 * settings. iniPkg holds the CD file list: each section is a slash-separated folder path, and each
 * key is a file name whose value starts with a t/f flag followed by the source directory. The
 * constructor only builds widgets and listeners, so setChange and initScreen must run before the
 * user touches anything, because most handlers write into iniDep or iniPkg and call
 * change.fireChange. Handlers update the ini objects at once and set isModified, while fillScreen
 * and buildTree rebuild the tree from iniPkg. A running package size in KB is kept in packageSize
 * and mirrored to the CDImage size key, and saveInfo writes both files back to disk.
 */
package cyvanex.editors;

import com.swtdesigner.SWTResourceManager;

import cyvanex.Activator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * <p>
 * Panel for items of the ISO Builder. This is where you define the CD Image
 * options and where you build the file list that goes on the CD.
 * </p>
 */
public class IsoBuilder extends Composite {
	private Button createCdImageButton;
	private Text zipName;
	private Button createZipFileButton;
	private Text extraCmds;
	private CLabel warningLabel;
	private Group autoruninfGroup;
	private Text iconIndex;
	private Text additional;
	private Combo cmdCombo;
	private MenuItem autorunMenuItem;
	private Text exeName;
	/**
	 * Read-only text holding the package total in KB, formatted with %,d digit grouping; the size
	 * handlers parse it back after stripping commas.
	 */
	private Text packageSize;
	/**
	 * Tree mirroring iniPkg: the single top item is CD Root, marked with the top data key, and
	 * every item below it carries an isdir Boolean that rename and remove use to choose between a
	 * section and a key.
	 */
	private Tree fileListTree;
	private Text buildDir;
	private Text cdLabel;
	private Text cdIcon;
	private Button autoRunCdButton;
	private Button createTranstblButton;
	private Button zeroUidButton;
	private Button allowStartingPeriodButton;
	private Button jolietDirectoryButton;
	private Text preparerId;
	private Text publisherId;
	private Text isoImageLabel;
	private Text isoName;
	private Group isoImageFilesGroup;
	private MenuItem addFolderMenuItem;
	private MenuItem addFilesMenuItem;
	private MenuItem newFolderMenuItem;
	private MenuItem renameMenuItem;
	private MenuItem removeMenuItem;
	private MenuItem propertiesMenuItem;

	/**
	 * Tree icons, loaded on first use by initScreen or buildTree rather than in the constructor.
	 */
	private Image folderImage = null;
	private Image fileImage = null;
	private Image pkgImage = null;
	// To set or not to set the changed flag.
	private boolean isModified = false;
	// Current section name.
	private String sectionName = null;
	// The package information reference.
	private IniFile iniPkg = null;
	// The configuration information reference.
	private IniFile iniDep = null;
	/**
	 * Wait cursor set on the shell during folder walks, tree rebuilds and size scans, and reset to
	 * null afterwards.
	 */
	private Cursor hourGlass = SWTResourceManager.getCursor(SWT.CURSOR_WAIT);
	// Follow the change activity.
	private Changes change = null;
	// Items that changed in the text fields.
	private boolean isoNameChanged = false;
	private boolean isoLabelChanged = false;
	private boolean publisherChanged = false;
	private boolean preparerChanged = false;
	private boolean cdIconChanged = false;
	private boolean cdLabelChanged = false;
	private boolean additionalChanged = false;
	private boolean exeNameChanged = false;
	private boolean buildDirChanged = false;
	private boolean iconIndexChanged = false;
	private boolean extraChanged = false;
	private boolean zipNameChanged = false;

	// Top of config.ini file.
	private String topDepSection =
			"; Comments start with a semicolon.\n; Sections can be repeated but not a good idea.\n"
					+ "; Section name and key name make a unique key, so Section [foo] key1=value1 is\n;   different from Section [bar] key1=value2\n"
					+ "; Rules Section and start with capital letter and no spaces.\n"
					+ "; Optionally each word in a section name is capitalized.  (ex: [WindowParts])\n"
					+ "; Value names in a section start with a lower case letter and no spaces.\n"
					+ "; Optionally each word in a value name is capitalized. (ex: langScreen=value)";

	/**
	 * Header comment block written at the top of the package file by buildTreePackage, ahead of
	 * the sections.
	 */
	private String topFileSection =
			"; Comments start with a semicolon.\n; Each section is a directory path.\n"
					+ "; The key is a file name.\n; The value of a key is a comma seperated string with the following format.\n"
					+ ";   Ex:  filename = checked,source\n; Checked is a t or f value\n; Source is a directory path of file on local system.\n";

	/**
	 * Bytes per KB used by every size calculation. A file counts as its size in bytes divided by
	 * 1024 and rounded up, with a minimum of 1, so 0 or 500 bytes give 1 and 2500 bytes give 3.
	 */
	static final int KBYTE = 1024;

	// -------------------------------------------------------------------------
	/**
	 * Constructor
	 * 
	 * @param parent
	 *            composite or form
	 * @param style
	 */
	public IsoBuilder(Composite parent, int style) {
		// Builds the whole panel with FormLayout attachments: the file tree fills a fixed-width
		// group on the left, and the CD image options, Autorun.inf, ZIP file and size groups stack
		// on the right. The default texts set here do not arm any change flag, so nothing reaches
		// iniDep during construction.
		super(parent, style);
		setLayout(new FormLayout());

		Label isoImageSettingsLabel = new Label(this, SWT.CENTER);
		isoImageSettingsLabel.setFont(SWTResourceManager.getFont("", 11, SWT.BOLD));
		FormData fd_isoImageSettingsLabel = new FormData();
		fd_isoImageSettingsLabel.right = new FormAttachment(100, -5);
		fd_isoImageSettingsLabel.top = new FormAttachment(0, 5);
		fd_isoImageSettingsLabel.left = new FormAttachment(0, 5);
		isoImageSettingsLabel.setLayoutData(fd_isoImageSettingsLabel);
		isoImageSettingsLabel.setText("ISO Image Settings");

		isoImageFilesGroup = new Group(this, SWT.NONE);
		isoImageFilesGroup.setText("ISO Image Files");
		FormData fd_isoImageFilesGroup = new FormData();
		fd_isoImageFilesGroup.bottom = new FormAttachment(100, -5);
		// The files group is pinned 285 pixels from the left edge, so its width stays fixed while
		// the right-hand groups stretch.
		fd_isoImageFilesGroup.right = new FormAttachment(0, 285);
		fd_isoImageFilesGroup.top = new FormAttachment(isoImageSettingsLabel, 5, SWT.BOTTOM);
		fd_isoImageFilesGroup.left = new FormAttachment(isoImageSettingsLabel, 0, SWT.LEFT);
		isoImageFilesGroup.setLayoutData(fd_isoImageFilesGroup);
		isoImageFilesGroup.setLayout(new FormLayout());

		/*
		 * ============================================================================
		 * Right click tree menu set up.
		 * ============================================================================
		 */
		fileListTree = new Tree(isoImageFilesGroup, SWT.BORDER);
		fileListTree.setToolTipText("Right click for a menu.");
		FormData fd_fileListTree = new FormData();
		fd_fileListTree.bottom = new FormAttachment(100, -5);
		fd_fileListTree.right = new FormAttachment(100, -5);
		fd_fileListTree.top = new FormAttachment(0, 5);
		fd_fileListTree.left = new FormAttachment(0, 5);
		fileListTree.setLayoutData(fd_fileListTree);
		// Context menu for the tree; its actions work on the first selected tree item, and some
		// fall back to CD Root when nothing is selected.
		Menu fileListMenu = new Menu(fileListTree);
		fileListTree.setMenu(fileListMenu);

		newFolderMenuItem = new MenuItem(fileListMenu, SWT.NONE);
		newFolderMenuItem.addSelectionListener(new SelectionAdapter() {
			/**
			 * We need to enter the folder name after the folder is created.
			 */
			public void widgetSelected(SelectionEvent e) {
				// Needs a selection: the new folder becomes a child of the selected item, and the
				// panel is marked modified before the name is even entered.
				if (fileListTree.getSelectionCount() > 0) {
					isModified = true;
					change.fireChange(new ChangeEvent(1));

					TreeItem ti = fileListTree.getSelection()[0];
					TreeItem t = new TreeItem(ti, SWT.NONE);
					t.setText(0, "NewFolder");
					ti.setExpanded(true);
					ti.setChecked(true);
					t.setImage(folderImage);
					// The isdir marker is what rename, remove and removeFromPackage read to choose
					// between section and key handling.
					t.setData("isdir", true);

					//=============================================
					boolean showBorder = true;
					final TreeItem item = t;
					// Inline editor: a black composite with the text inset by one pixel on each
					// side draws a one-pixel border around the edit field.
					final Composite composite = new Composite(fileListTree, SWT.NONE);
					final Text text = new Text(composite, SWT.NONE);
					final Color black = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
					if (showBorder)
						composite.setBackground(black);
					final int inset = showBorder ? 1 : 0;
					final TreeEditor te = new TreeEditor(fileListTree);
					// Keeps the text filling the composite minus the inset whenever the editor is
					// resized.
					composite.addListener(SWT.Resize, new Listener() {
						public void handleEvent(Event e) {
							Rectangle rect = composite.getClientArea();
							text.setBounds(rect.x + inset, rect.y + inset, rect.width - inset * 2, rect.height - inset * 2);
						}
					});
					// Handles commit, live resizing and Escape/Return for the new folder name. The
					// section is added to iniPkg only when editing ends, not when the item is
					// created.
					Listener textListener = new Listener() {
						public void handleEvent(final Event e) {
							switch (e.type) {
							// Losing focus commits the typed name and adds a section for the
							// folder's full path. buildDirectoryPath returns null for a direct
							// child of CD Root, so such a folder gets a section named after
							// itself, while a folder B under A gets section A/B.
							case SWT.FocusOut:
								item.setText(text.getText());
								String s = buildDirectoryPath(item);
								if (s == null)
									iniPkg.addSection(item.getText());
								else
									iniPkg.addSection(s + "/" + item.getText());
								item.setData("isdir", true);
								composite.dispose();
								break;
							// Resizes the editor to the text as it will look after this edit:
							// e.start and e.end bound the replaced range in the current text, and
							// e.text is what goes in between.
							case SWT.Verify:
								String newText = text.getText();
								String leftText = newText.substring(0, e.start);
								String rightText = newText.substring(e.end, newText.length());
								GC gc = new GC(text);
								Point size = gc.textExtent(leftText + e.text + rightText);
								gc.dispose();
								size = text.computeSize(size.x, SWT.DEFAULT);
								te.horizontalAlignment = SWT.LEFT;
								Rectangle itemRect = item.getBounds(), rect = fileListTree.getClientArea();
								// Width is the larger of the text and the item width plus the
								// border, then capped at the room between the item's left edge and
								// the tree's right edge.
								te.minimumWidth = Math.max(size.x, itemRect.width) + inset * 2;
								int left = itemRect.x, right = rect.x + rect.width;
								te.minimumWidth = Math.min(te.minimumWidth, right - left);
								te.minimumHeight = size.y + inset * 2;
								te.layout();
								break;
							// Return applies the typed name. Escape keeps the current item text,
							// which is NewFolder for a fresh item, yet still adds the section. Any
							// other traversal returns without touching anything.
							case SWT.Traverse:
								switch (e.detail) {
								case SWT.TRAVERSE_ESCAPE:
									break;
								case SWT.TRAVERSE_RETURN:
									item.setText(0, text.getText());
									item.setData("isdir", true);
									break;
								default:
									return;
								}
								s = buildDirectoryPath(item);
								if (s == null)
									iniPkg.addSection(item.getText());
								else
									iniPkg.addSection(s + "/" + item.getText());
								composite.dispose();
								// Cancels the default traversal once the editor has been disposed.
								e.doit = false;
								break;
							}
						}
					};
					text.addListener(SWT.FocusOut, textListener);
					text.addListener(SWT.Traverse, textListener);
					text.addListener(SWT.Verify, textListener);
					// The editor is attached to the new item, and the text starts with the item's
					// current name fully selected, so typing replaces it.
					te.setEditor(composite, item);
					text.setText(item.getText());
					text.selectAll();
					text.setFocus();
					//=============================================

					fileListTree.setSelection(t);
				}
			}
		});
		newFolderMenuItem.setText("New Folder");

		MenuItem newItemMenuItem = new MenuItem(fileListMenu, SWT.SEPARATOR);
		newItemMenuItem.setText("New Item");

		addFilesMenuItem = new MenuItem(fileListMenu, SWT.NONE);
		addFilesMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				//=============================================
				FileDialog dlg = new FileDialog(getShell(), SWT.MULTI);
				dlg.setFilterNames(new String[] { "All Files (*.*)" });
				dlg.setFilterExtensions(new String[] { "*.*" });
				String fn = dlg.open();
				// A cancelled dialog returns null, which adds nothing and leaves the panel
				// unmodified.
				if (fn != null) {
					isModified = true;
					change.fireChange(new ChangeEvent(1));

					String[] files = dlg.getFileNames();
					TreeItem t = null;
					// With nothing selected the files go on CD Root.
					TreeItem ti = fileListTree.getSelectionCount() > 0 ? fileListTree.getSelection()[0] : fileListTree.getItem(0);

					// Get the proper section for all of the files.
					String sec = buildDirectoryPath(ti);
					if (sec != null)
						sec = sec + "/" + ti.getText();
					else
						sec = ti.getText();

					// Each file becomes a checked child with isdir false, becomes a key in that
					// section, and has its size added to the running total.
					for (int i = 0, n = files.length; i < n; i++) {
						String fPath = dlg.getFilterPath();
						StringBuffer fNames = new StringBuffer(fPath);
						if (fNames.charAt(fNames.length() - 1) != File.separatorChar) {
							fNames.append(File.separatorChar);
						}
						fNames.append(files[i]);
						t = new TreeItem(ti, SWT.NONE);
						t.setText(0, files[i]);
						t.setChecked(true);
						t.setImage(fileImage);
						t.setData("isdir", false);

						// The value format is flag,sourceDir. Removal and size scans read the
						// directory from the second field, and a third field when present as the
						// source file name.
						iniPkg.addSection(sec, files[i], "t," + fPath);

						File fp = new File(fPath + File.separator + files[i]);
						long fSize = fp.length();
						int pSize = 0;
						// Rounds up to whole KB: 500 bytes gives 1, 2048 gives 2 and 2049 gives 3.
						// File.length returns 0 for a missing file, which still counts as 1.
						if (fSize < KBYTE)
							pSize++;
						else {
							pSize += fSize / KBYTE;
							if (fSize % KBYTE > 0)
								pSize++;
						}

						// Adds to the displayed total after stripping grouping commas, so 1,200
						// plus 3 becomes 1,203, and mirrors the result to the CDImage size key. An
						// empty field starts the total at this file's size.
						if (packageSize.getText().length() > 0) {
							int k = Integer.parseInt(packageSize.getText().replaceAll(",", ""));
							packageSize.setText(String.format("%,d", pSize + k));
							if (!iniDep.sectionExists("CDImage"))
								iniDep.addSection("CDImage");
							iniDep.addValuePair("CDImage", "size", packageSize.getText());
						} else {
							packageSize.setText(String.format("%,d", pSize));
							if (!iniDep.sectionExists("CDImage"))
								iniDep.addSection("CDImage");
							iniDep.addValuePair("CDImage", "size", packageSize.getText());
						}
					}

					// Only the last new child is passed, but grayParentItems counts all siblings,
					// so one call updates the check and gray state of every ancestor.
					if (t != null)
						grayParentItems(t);
					ti.setExpanded(true);
				}
				//=============================================
			}
		});
		addFilesMenuItem.setText("Add File(s)");

		addFolderMenuItem = new MenuItem(fileListMenu, SWT.NONE);
		addFolderMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				//=============================================
				// Get properties and set up last location
				Preferences prefs = Activator.getDefault().getPluginPreferences();
				String lastDir = prefs.getString("lastDirPref");

				DirectoryDialog dialog = new DirectoryDialog(getShell());
				if (!lastDir.equals("none")) {
					dialog.setFilterPath(lastDir);
				}
				String dir = dialog.open();
				// Cancelling the dialog leaves the tree, the preference and the modified flag
				// untouched.
				if (dir != null) {
					// With nothing selected the folder goes on CD Root.
					TreeItem ti = fileListTree.getSelectionCount() > 0 ? fileListTree.getSelection()[0] : fileListTree.getItem(0);
					File f = new File(dir);
					// Stores the chosen folder's parent, so the next dialog opens beside the
					// folder just added; a root directory with no parent keeps the old value.
					if (f.getParent() != null)
						lastDir = f.getParent();
					prefs.setValue("lastDirPref", lastDir);

					TreeItem tp = new TreeItem(ti, SWT.NONE);
					tp.setText(0, f.getName());
					tp.setChecked(true);
					tp.setImage(folderImage);
					// The section path for the new folder is the parent path plus its own name, so
					// CD Root > A > newdir gives A/newdir.
					String sec = buildDirectoryPath(tp);
					if (sec != null)
						sec = sec + "/" + tp.getText();
					else
						sec = tp.getText();
					iniPkg.addSection(sec);
					tp.setData("isdir", true);

					// The hourglass covers the recursive walk, which adds every file and subfolder
					// under the chosen directory to both the tree and iniPkg.
					getShell().setCursor(hourGlass);
					walkDir(f, tp);
					ti.setExpanded(true);
					// Recomputes the checked and grayed state from the new folder upward.
					grayParentItems(tp);
					getShell().setCursor(null);
					isModified = true;
					change.fireChange(new ChangeEvent(1));
				}
				//=============================================
			}
		});
		addFolderMenuItem.setText("Add Folder");

		MenuItem newItemAfterFolderMenuItem = new MenuItem(fileListMenu, SWT.SEPARATOR);
		newItemAfterFolderMenuItem.setText("New Item");

		renameMenuItem = new MenuItem(fileListMenu, SWT.NONE);
		renameMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// As with New Folder, the panel is marked modified as soon as rename starts, even
				// if the name ends up unchanged.
				if (fileListTree.getSelectionCount() > 0) {
					isModified = true;
					change.fireChange(new ChangeEvent(1));

					TreeItem ti = fileListTree.getSelection()[0];

					//=============================================
					boolean showBorder = true;
					final TreeItem item = ti;
					final Composite composite = new Composite(fileListTree, SWT.NONE);
					final Text text = new Text(composite, SWT.NONE);
					final Color black = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
					if (showBorder)
						composite.setBackground(black);
					final int inset = showBorder ? 1 : 0;
					final TreeEditor te = new TreeEditor(fileListTree);
					composite.addListener(SWT.Resize, new Listener() {
						public void handleEvent(Event e) {
							Rectangle rect = composite.getClientArea();
							text.setBounds(rect.x + inset, rect.y + inset, rect.width - inset * 2, rect.height - inset * 2);
						}
					});
					Listener textListener = new Listener() {
						public void handleEvent(final Event e) {
							String old = null;
							// isdir decides what gets renamed in iniPkg: a folder's section, or a
							// file's key inside its parent section. An item without the marker,
							// such as CD Root, is handled as a file.
							Object f = item.getData("isdir");
							boolean flag = false;
							if (f != null)
								flag = ((Boolean) f).booleanValue();

							switch (e.type) {
							// The old name is read before setText so the ini entry can still be
							// found under it.
							case SWT.FocusOut:
								old = item.getText(0);
								item.setText(text.getText());
								String s = buildDirectoryPath(item);
								// A folder rename renames the section for this folder's own path,
								// so A/old becomes A/new.
								if (flag) {
									// rename the section and the key.
									if (s == null)
										iniPkg.renameSection(old, item.getText());
									else
										iniPkg.renameSection(s + "/" + old, s + "/" + item.getText());
								} else {
									// Files directly under CD Root have a null path and live in
									// the section named after the root text.
									if (s == null)
										iniPkg.renameValuePair(fileListTree.getItem(0).getText(), old, item.getText());
									else
										iniPkg.renameValuePair(s, old, item.getText());
								}
								composite.dispose();
								break;
							case SWT.Verify:
								String newText = text.getText();
								String leftText = newText.substring(0, e.start);
								String rightText = newText.substring(e.end, newText.length());
								GC gc = new GC(text);
								Point size = gc.textExtent(leftText + e.text + rightText);
								gc.dispose();
								size = text.computeSize(size.x, SWT.DEFAULT);
								te.horizontalAlignment = SWT.LEFT;
								Rectangle itemRect = item.getBounds(), rect = fileListTree.getClientArea();
								te.minimumWidth = Math.max(size.x, itemRect.width) + inset * 2;
								int left = itemRect.x, right = rect.x + rect.width;
								te.minimumWidth = Math.min(te.minimumWidth, right - left);
								te.minimumHeight = size.y + inset * 2;
								te.layout();
								break;
							// Return captures the old name and applies the new one. Escape breaks
							// out without changing the item text. Other traversals return
							// untouched.
							case SWT.Traverse:
								switch (e.detail) {
								case SWT.TRAVERSE_ESCAPE:
									break;
								case SWT.TRAVERSE_RETURN:
									old = item.getText(0);
									item.setText(0, text.getText());
									break;
								default:
									return;
								}
								s = buildDirectoryPath(item);
								if (flag) {
									// rename the section and the key.
									if (s == null)
										iniPkg.renameSection(old, item.getText());
									else
										iniPkg.renameSection(s + "/" + old, s + "/" + item.getText());
								} else {
									if (s == null)
										iniPkg.renameValuePair(fileListTree.getItem(0).getText(), old, item.getText());
									else
										iniPkg.renameValuePair(s, old, item.getText());
								}
								composite.dispose();
								e.doit = false;
								break;
							}
						}
					};
					text.addListener(SWT.FocusOut, textListener);
					text.addListener(SWT.Traverse, textListener);
					text.addListener(SWT.Verify, textListener);
					te.setEditor(composite, item);
					text.setText(item.getText());
					text.selectAll();
					text.setFocus();
					//=============================================

					fileListTree.setSelection(ti);
				}
			}
		});
		renameMenuItem.setText("Rename");

		removeMenuItem = new MenuItem(fileListMenu, SWT.NONE);
		removeMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				//=============================================
				// CD Root, the top of the tree, is not removed.
				if (fileListTree.getSelectionCount() > 0 && fileListTree.getSelection()[0].getData("top") == null) {
					TreeItem ti = fileListTree.getSelection()[0];

					// d is the parent path, and n is the item's full path, shown in the prompt and
					// used as the section name for folders. sec is the section that holds a file
					// key. For example, x.txt under A gives n A/x.txt and sec A, while x.txt under
					// CD Root gives n x.txt and sec CD Root.
					String d = buildDirectoryPath(ti);
					String n = d;
					String sec = null;

					if (n == null) {
						n = ti.getText();
						sec = fileListTree.getItem(0).getText();
					} else {
						sec = n;
						n = n + "/" + ti.getText();
					}

					MessageBox mb = new MessageBox(getShell(), SWT.YES | SWT.NO);
					Object f = ti.getData("isdir");
					boolean flag = false;
					if (f != null)
						flag = ((Boolean) f).booleanValue();
					if (flag)
						mb.setMessage("Delete the following folder and all it's children?\n\n" + n);
					else
						mb.setMessage("Delete the following file?\n\n" + n);
					// After confirmation, the descendants are cleared from iniPkg and the size
					// first, then the item itself, and finally the tree item is disposed.
					if (mb.open() == SWT.YES) {
						removeFromPackage(ti);

						// Remove from package
						if (flag)
							iniPkg.removeSection(n);
						else {
							// The stored value is split on commas: ps[1] is the source directory,
							// and ps[2], when present, is the source file name used instead of the
							// key.
							String p = iniPkg.getSectionValueAsString(sec, ti.getText());
							String[] ps = p.split(",");
							File fp = null;
							if (ps.length > 2)
								fp = new File(ps[1] + File.separator + ps[2]);
							else
								fp = new File(ps[1] + File.separator + ti.getText());
							// The removed file's rounded KB size is subtracted from the total; an
							// empty total field is instead set to that size.
							long fSize = fp.length();
							int pSize = 0;
							if (fSize < KBYTE)
								pSize++;
							else {
								pSize += fSize / KBYTE;
								if (fSize % KBYTE > 0)
									pSize++;
							}

							if (packageSize.getText().length() > 0) {
								int k = Integer.parseInt(packageSize.getText().replaceAll(",", ""));
								packageSize.setText(String.format("%,d", k - pSize));
								if (!iniDep.sectionExists("CDImage"))
									iniDep.addSection("CDImage");
								iniDep.addValuePair("CDImage", "size", packageSize.getText());
							} else {
								packageSize.setText(String.format("%,d", pSize));
								if (!iniDep.sectionExists("CDImage"))
									iniDep.addSection("CDImage");
								iniDep.addValuePair("CDImage", "size", packageSize.getText());
							}

							iniPkg.removeValuePair(sec, ti.getText());
						}
						// Disposing the tree item also removes all its children from the tree.
						ti.dispose();
						isModified = true;
						change.fireChange(new ChangeEvent(1));
					}
				}
				//=============================================
			}
		});
		removeMenuItem.setText("Remove");

		new MenuItem(fileListMenu, SWT.SEPARATOR);

		MenuItem packageSizeMenuItem = new MenuItem(fileListMenu, SWT.NONE);
		packageSizeMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Recomputes the total from the files on disk rather than from the running sum.
				scanForSize();
			}
		});
		packageSizeMenuItem.setText("Package Size");

		autorunMenuItem = new MenuItem(fileListMenu, SWT.NONE);
		// Enabled only while Auto Run CD is checked, through setAutorunFields.
		autorunMenuItem.setEnabled(false);
		autorunMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Sets the autorun exe to the selected item's path from the CD root with backslash
				// separators. For example, setup.exe inside A/B gives A\B plus the separator plus
				// setup.exe, and a root file gives the separator plus its name.
				if (fileListTree.getSelectionCount() > 0) {
					TreeItem ti = fileListTree.getSelection()[0];
					String s = buildDirectoryPath(ti);
					if (s != null)
						exeName.setText(buildDirectoryPath(ti).replaceAll("/", "\\\\") + File.separator + ti.getText());
					else
						exeName.setText(File.separator + ti.getText());
					iniDep.addValuePair("CDImage", "exeName", exeName.getText());
					isModified = true;
					change.fireChange(new ChangeEvent(1));
				}
			}
		});
		autorunMenuItem.setText("Set Autorun Exe");

		new MenuItem(fileListMenu, SWT.SEPARATOR);

		propertiesMenuItem = new MenuItem(fileListMenu, SWT.NONE);
		propertiesMenuItem.addSelectionListener(new SelectionAdapter() {
			/**
			 * Edit the file properties in the package file.
			 */
			public void widgetSelected(SelectionEvent e) {
				if (fileListTree.getSelectionCount() > 0) {
					TreeItem ti = fileListTree.getSelection()[0];
					// n is the parent folder's section path; its key/value map goes to a modal
					// FileProperties dialog together with the item name and a slash-prefixed path.
					String n = buildDirectoryPath(ti);
					ValuePairMap vmp = iniPkg.getSectionValues(n);
					FileProperties fp = new FileProperties(getDisplay(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.RESIZE | SWT.CLOSE | SWT.MIN | SWT.MAX);
					fp.initFields(vmp, ti.getText(), "/" + n);
					fp.open(getDisplay());
				}
			}
		});
		propertiesMenuItem.setText("Properties");

		Group cdImageOptionsGroup = new Group(this, SWT.NONE);
		cdImageOptionsGroup.setText("CD Image Options");
		FormData fd_cdImageOptionsGroup = new FormData();
		fd_cdImageOptionsGroup.top = new FormAttachment(isoImageSettingsLabel, 5, SWT.BOTTOM);
		fd_cdImageOptionsGroup.bottom = new FormAttachment(0, 315);
		fd_cdImageOptionsGroup.right = new FormAttachment(100, -5);
		// The options group sits right of the files group and ends 315 pixels from the top; the
		// Autorun.inf group below it is pinned to end at 530.
		fd_cdImageOptionsGroup.left = new FormAttachment(isoImageFilesGroup, 5, SWT.RIGHT);
		cdImageOptionsGroup.setLayoutData(fd_cdImageOptionsGroup);
		cdImageOptionsGroup.setLayout(new FormLayout());

		Label imageNameLabel = new Label(cdImageOptionsGroup, SWT.NONE);
		FormData fd_imageNameLabel = new FormData();
		imageNameLabel.setLayoutData(fd_imageNameLabel);
		imageNameLabel.setText("Name:");

		isoName = new Text(cdImageOptionsGroup, SWT.BORDER);
		fd_imageNameLabel.top = new FormAttachment(isoName, 0, SWT.TOP);
		isoName.addKeyListener(new KeyAdapter() {
			/**
			 * Filter for names allowed in an ISO file. Maybe...
			 */
			public void keyPressed(KeyEvent e) {
				// Starts by allowing the key, then rejects whitespace, digits typed with any
				// modifier such as Shift, and any key code that is not a letter or digit.
				// Afterwards '.', '_', '-', Backspace and the left and right arrows are let
				// through again. For example, Shift+1 is blocked, while 'a' and '-' pass.
				e.doit = true;
				if (Character.isWhitespace(e.keyCode))
					e.doit = false;
				else if (Character.isDigit(e.keyCode) && e.stateMask > 0)
					e.doit = false;
				else if (!Character.isLetterOrDigit(e.keyCode))
					e.doit = false;

				if (e.character == '.' || e.character == '_' || e.character == '-')
					e.doit = true;
				else if (e.keyCode == SWT.BS) {
					e.doit = true;
				} else if (e.keyCode == SWT.ARROW_LEFT) {
					e.doit = true;
				} else if (e.keyCode == SWT.ARROW_RIGHT) {
					e.doit = true;
				}
				// Only accepted keys arm the flag, so the modify event that follows writes the
				// value.
				if (e.doit)
					isoNameChanged = true;
			}
		});
		isoName.addModifyListener(new ModifyListener() {
			/**
			 * Adds the iso extension to the new name if it doesn't have one.
			 */
			public void modifyText(ModifyEvent e) {
				// Stores the name with an .iso extension added unless it already has one, compared
				// ignoring case: disk becomes disk.iso, and disk.ISO stays as it is. The text
				// field itself keeps what was typed.
				if (isoNameChanged) {
					if (!iniDep.sectionExists("CDImage"))
						iniDep.addSection("CDImage");
					String s = isoName.getText();
					int x = s.lastIndexOf('.');
					if (x == -1 || s.substring(x).compareToIgnoreCase(".iso") != 0)
						s += ".iso";
					iniDep.addValuePair("CDImage", "isoName", s);
					isoNameChanged = false;
					isModified = true;
					change.fireChange(new ChangeEvent(1));
				}
			}
		});
		isoName.setToolTipText("Enter CD image name. (-o option)");
		FormData fd_isoName = new FormData();
		isoName.setLayoutData(fd_isoName);

		Label isoLabelLabel = new Label(cdImageOptionsGroup, SWT.NONE);
		fd_imageNameLabel.left = new FormAttachment(isoLabelLabel, 0, SWT.LEFT);
		FormData fd_isoLabelLabel = new FormData();
		fd_isoLabelLabel.top = new FormAttachment(isoName, 5, SWT.BOTTOM);
		fd_isoLabelLabel.left = new FormAttachment(imageNameLabel, 0, SWT.LEFT);
		isoLabelLabel.setLayoutData(fd_isoLabelLabel);
		isoLabelLabel.setText("Label:");

		isoImageLabel = new Text(cdImageOptionsGroup, SWT.WRAP | SWT.BORDER);
		// isoName sits above isoImageLabel: its top is 24 pixels and its bottom 5 pixels above the
		// label field's top, which fixes its height at 19 pixels.
		fd_isoName.top = new FormAttachment(isoImageLabel, -24, SWT.TOP);
		fd_isoName.bottom = new FormAttachment(isoImageLabel, -5, SWT.TOP);
		fd_isoName.left = new FormAttachment(isoImageLabel, 0, SWT.LEFT);
		isoImageLabel.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				isoLabelChanged = true;
			}
		});
		// Same key-then-modify pattern as isoName, except that any key arms isoLabelChanged; this
		// handler then writes isoImageLabel to CDImage and clears the flag.
		isoImageLabel.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (isoLabelChanged) {
					if (!iniDep.sectionExists("CDImage"))
						iniDep.addSection("CDImage");
					iniDep.addValuePair("CDImage", "isoImageLabel", isoImageLabel.getText());
					isoLabelChanged = false;
					isModified = true;
					change.fireChange(new ChangeEvent(1));
				}
			}
		});
		// Text limits cap the label, publisher and preparer strings at 128 characters each.
		isoImageLabel.setTextLimit(128);
		isoImageLabel.setToolTipText("The Volume Header (-A option) ");
		FormData fd_isoImageLabel = new FormData();
		fd_isoImageLabel.right = new FormAttachment(100, -5);
		isoImageLabel.setLayoutData(fd_isoImageLabel);

		Label pubLabel = new Label(cdImageOptionsGroup, SWT.NONE);
		fd_isoImageLabel.left = new FormAttachment(pubLabel, 5, SWT.RIGHT);
		FormData fd_pubLabel = new FormData();
		fd_pubLabel.left = new FormAttachment(isoLabelLabel, 0, SWT.LEFT);
		pubLabel.setLayoutData(fd_pubLabel);
		pubLabel.setText("Publisher:");

		publisherId = new Text(cdImageOptionsGroup, SWT.WRAP | SWT.BORDER);
		fd_isoImageLabel.top = new FormAttachment(publisherId, -36, SWT.TOP);
		fd_isoImageLabel.bottom = new FormAttachment(publisherId, -5, SWT.TOP);
		fd_pubLabel.top = new FormAttachment(publisherId, 0, SWT.TOP);
		publisherId.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				publisherChanged = true;
			}
		});
		publisherId.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (publisherChanged) {
					if (!iniDep.sectionExists("CDImage"))
						iniDep.addSection("CDImage");
					iniDep.addValuePair("CDImage", "publisherId", publisherId.getText());
					publisherChanged = false;
					isModified = true;
					change.fireChange(new ChangeEvent(1));
				}
			}
		});
		publisherId.setTextLimit(128);
		publisherId.setToolTipText("Publisher's ID string. (-P option)");
		FormData fd_publisherId = new FormData();
		fd_publisherId.right = new FormAttachment(100, -5);
		fd_publisherId.left = new FormAttachment(pubLabel, 5, SWT.RIGHT);
		publisherId.setLayoutData(fd_publisherId);

		Label preparerLabel = new Label(cdImageOptionsGroup, SWT.NONE);
		FormData fd_preparerLabel = new FormData();
		fd_preparerLabel.left = new FormAttachment(pubLabel, 0, SWT.LEFT);
		preparerLabel.setLayoutData(fd_preparerLabel);
		preparerLabel.setText("Preparer:");

		preparerId = new Text(cdImageOptionsGroup, SWT.WRAP | SWT.BORDER);
		fd_publisherId.top = new FormAttachment(preparerId, -36, SWT.TOP);
		fd_publisherId.bottom = new FormAttachment(preparerId, -5, SWT.TOP);
		fd_preparerLabel.top = new FormAttachment(preparerId, 0, SWT.TOP);
		preparerId.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				preparerChanged = true;
			}
		});
		preparerId.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (preparerChanged) {
					if (!iniDep.sectionExists("CDImage"))
						iniDep.addSection("CDImage");
					iniDep.addValuePair("CDImage", "preparerId", preparerId.getText());
					preparerChanged = false;
					isModified = true;
					change.fireChange(new ChangeEvent(1));
				}
			}
		});
		preparerId.setTextLimit(128);
		preparerId.setToolTipText("Person's name that prepared the CD iamge. (-p option)");
		FormData fd_preparerId = new FormData();
		fd_preparerId.right = new FormAttachment(100, -5);
		fd_preparerId.left = new FormAttachment(preparerLabel, 5, SWT.RIGHT);
		preparerId.setLayoutData(fd_preparerId);

		autoRunCdButton = new Button(cdImageOptionsGroup, SWT.CHECK);
		fd_isoName.right = new FormAttachment(autoRunCdButton, -5, SWT.LEFT);
		autoRunCdButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Writes autoRun as true or false, and enables or disables the whole Autorun.inf
				// group and the Set Autorun Exe menu item to match.
				if (!iniDep.sectionExists("CDImage"))
					iniDep.addSection("CDImage");
				if (autoRunCdButton.getSelection()) {
					iniDep.addValuePair("CDImage", "autoRun", "true");
					setAutorunFields(true);
				} else {
					iniDep.addValuePair("CDImage", "autoRun", "false");
					setAutorunFields(false);
				}
				isModified = true;
				change.fireChange(new ChangeEvent(1));
			}
		});
		autoRunCdButton.setToolTipText("If checked will auto run install when CD is inserted.");
		FormData fd_autoRunCdButton = new FormData();
		fd_autoRunCdButton.left = new FormAttachment(100, -85);
		fd_autoRunCdButton.right = new FormAttachment(100, -5);
		// The check box shares the top of isoName, is 16 pixels tall, and takes 80 pixels at the
		// right edge.
		fd_autoRunCdButton.bottom = new FormAttachment(isoName, 16, SWT.TOP);
		fd_autoRunCdButton.top = new FormAttachment(isoName, 0, SWT.TOP);
		autoRunCdButton.setLayoutData(fd_autoRunCdButton);
		autoRunCdButton.setText("Auto Run CD");

		Label buildDirLabel = new Label(cdImageOptionsGroup, SWT.NONE);
		FormData fd_buildDirLabel = new FormData();
		buildDirLabel.setLayoutData(fd_buildDirLabel);
		buildDirLabel.setText("Build Dir:");

		buildDir = new Text(cdImageOptionsGroup, SWT.BORDER);
		fd_buildDirLabel.bottom = new FormAttachment(buildDir, 13, SWT.TOP);
		fd_buildDirLabel.top = new FormAttachment(buildDir, 0, SWT.TOP);
		// Writes the build directory to CDImage when a key press in the field has armed
		// buildDirChanged.
		buildDir.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (buildDirChanged) {
					if (!iniDep.sectionExists("CDImage"))
						iniDep.addSection("CDImage");
					iniDep.addValuePair("CDImage", "buildDir", buildDir.getText());
					buildDirChanged = false;
					isModified = true;
					change.fireChange(new ChangeEvent(1));
				}
			}
		});
		buildDir.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				buildDirChanged = true;
			}
		});
		FormData fd_buildDir = new FormData();
		fd_buildDir.top = new FormAttachment(0, 195);
		buildDir.setLayoutData(fd_buildDir);

		Button browseButton = new Button(cdImageOptionsGroup, SWT.ARROW);
		fd_buildDir.right = new FormAttachment(browseButton, -5, SWT.LEFT);
		browseButton.addMouseListener(new MouseAdapter() {
			/**
			 * Open the directory dialog and place the directory selected in the
			 * build directory field.
			 */
			public void mouseUp(MouseEvent e) {
				// The chosen directory replaces the field text; a cancelled dialog returns null
				// and changes nothing.
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				String dn = dialog.open();
				if (dn != null)
					buildDir.setText(dn);
			}
		});
		FormData fd_browseButton = new FormData();
		fd_browseButton.bottom = new FormAttachment(buildDir, 19, SWT.TOP);
		fd_browseButton.top = new FormAttachment(buildDir, 0, SWT.TOP);
		browseButton.setLayoutData(fd_browseButton);
		browseButton.setText("Browse");

		Composite optionsRowComposite = new Composite(cdImageOptionsGroup, SWT.NONE);
		fd_buildDirLabel.left = new FormAttachment(optionsRowComposite, 0, SWT.LEFT);
		fd_browseButton.left = new FormAttachment(optionsRowComposite, -17, SWT.RIGHT);
		fd_browseButton.right = new FormAttachment(optionsRowComposite, 0, SWT.RIGHT);
		optionsRowComposite.setLayout(new RowLayout());
		FormData fd_optionsRowComposite = new FormData();
		fd_optionsRowComposite.right = new FormAttachment(100, -5);
		// The row of option check boxes is pinned to the last 46 pixels of the group.
		fd_optionsRowComposite.top = new FormAttachment(100, -46);
		fd_optionsRowComposite.bottom = new FormAttachment(100, -5);
		fd_optionsRowComposite.left = new FormAttachment(buildDirLabel, 0, SWT.LEFT);
		optionsRowComposite.setLayoutData(fd_optionsRowComposite);

		jolietDirectoryButton = new Button(optionsRowComposite, SWT.CHECK);
		// Each option check box writes its own CDImage key (julietDir, startingPeriod, transTbl or
		// zeroUid) as the string true or false and marks the panel modified; initScreen reads the
		// same keys back as booleans.
		jolietDirectoryButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!iniDep.sectionExists("CDImage"))
					iniDep.addSection("CDImage");
				if (jolietDirectoryButton.getSelection()) {
					iniDep.addValuePair("CDImage", "julietDir", "true");
				} else {
					iniDep.addValuePair("CDImage", "julietDir", "false");
				}
				isModified = true;
				change.fireChange(new ChangeEvent(1));
			}
		});
		jolietDirectoryButton.setToolTipText("Use the Juliet directory format. (-J option) ");
		jolietDirectoryButton.setText("Joliet Directory");

		allowStartingPeriodButton = new Button(optionsRowComposite, SWT.CHECK);
		allowStartingPeriodButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!iniDep.sectionExists("CDImage"))
					iniDep.addSection("CDImage");
				if (allowStartingPeriodButton.getSelection()) {
					iniDep.addValuePair("CDImage", "startingPeriod", "true");
				} else {
					iniDep.addValuePair("CDImage", "startingPeriod", "false");
				}
				isModified = true;
				change.fireChange(new ChangeEvent(1));
			}
		});
		allowStartingPeriodButton.setToolTipText("Allows a filename to begin with a period. (-L option)");
		allowStartingPeriodButton.setText("Allow Starting Period");

		createTranstblButton = new Button(optionsRowComposite, SWT.CHECK);
		createTranstblButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!iniDep.sectionExists("CDImage"))
					iniDep.addSection("CDImage");
				if (createTranstblButton.getSelection()) {
					iniDep.addValuePair("CDImage", "transTbl", "true");
				} else {
					iniDep.addValuePair("CDImage", "transTbl", "false");
				}
				isModified = true;
				change.fireChange(new ChangeEvent(1));
			}
		});
		createTranstblButton.setToolTipText("Creates a TRANS,TBK file in each directory. (-T option)");
		createTranstblButton.setText("Create TRANS.TBL");

		zeroUidButton = new Button(optionsRowComposite, SWT.CHECK);
		zeroUidButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!iniDep.sectionExists("CDImage"))
					iniDep.addSection("CDImage");
				if (zeroUidButton.getSelection()) {
					iniDep.addValuePair("CDImage", "zeroUid", "true");
				} else {
					iniDep.addValuePair("CDImage", "zeroUid", "false");
				}
				isModified = true;
				change.fireChange(new ChangeEvent(1));
			}
		});
		zeroUidButton.setToolTipText("Zeros the uid and gid for each file. (-r option)");
		zeroUidButton.setText("Zero UID and GID");

		autoruninfGroup = new Group(this, SWT.NONE);

		Label extraLabel = new Label(cdImageOptionsGroup, SWT.NONE);
		FormData fd_extraLabel = new FormData();
		fd_extraLabel.left = new FormAttachment(buildDirLabel, 0, SWT.LEFT);
		extraLabel.setLayoutData(fd_extraLabel);
		extraLabel.setText("Extra:");

		extraCmds = new Text(cdImageOptionsGroup, SWT.BORDER);
		fd_buildDir.left = new FormAttachment(extraCmds, 0, SWT.LEFT);
		fd_preparerId.top = new FormAttachment(extraCmds, -36, SWT.TOP);
		fd_preparerId.bottom = new FormAttachment(extraCmds, -5, SWT.TOP);
		fd_extraLabel.top = new FormAttachment(extraCmds, 0, SWT.TOP);
		extraCmds.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (extraChanged) {
					if (!iniDep.sectionExists("CDImage"))
						iniDep.addSection("CDImage");
					iniDep.addValuePair("CDImage", "extraCmds", extraCmds.getText());
					extraChanged = false;
					isModified = true;
					change.fireChange(new ChangeEvent(1));
				}
			}
		});
		extraCmds.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Single quotes are refused in the extra commands; any other key arms the change
				// flag.
				if (e.character != '\'')
					extraChanged = true;
				else
					e.doit = false;
			}
		});
		extraCmds.setToolTipText("Place your extra mkisofs.exe commands here.\nSeparate commands by commas please.\nHover mouse of other fields for options used.");
		FormData fd_extraCmds = new FormData();
		fd_extraCmds.right = new FormAttachment(browseButton, 0, SWT.RIGHT);
		fd_extraCmds.top = new FormAttachment(browseButton, -36, SWT.TOP);
		fd_extraCmds.bottom = new FormAttachment(browseButton, -5, SWT.TOP);
		fd_extraCmds.left = new FormAttachment(preparerId, 0, SWT.LEFT);
		extraCmds.setLayoutData(fd_extraCmds);

		// Create CD Image Button
		createCdImageButton = new Button(cdImageOptionsGroup, SWT.CHECK);
		// Stores createCdImage as true or false from the check box state when the mouse button is
		// released.
		createCdImageButton.addMouseListener(new MouseAdapter() {
			/**
			 * Allows for the ISO image to be created at build time.
			 */
			public void mouseUp(MouseEvent e) {
				if (createCdImageButton.getSelection())
					iniDep.addValuePair("CDImage", "createCdImage", "true");
				else
					iniDep.addValuePair("CDImage", "createCdImage", "false");
				extraChanged = false;
				isModified = true;
				change.fireChange(new ChangeEvent(1));
			}
		});
		FormData fd_createCdImageButton = new FormData();
		fd_createCdImageButton.top = new FormAttachment(0, 5);
		fd_createCdImageButton.left = new FormAttachment(isoName, 0, SWT.LEFT);
		createCdImageButton.setLayoutData(fd_createCdImageButton);
		createCdImageButton.setText("Create CD Image File");
		autoruninfGroup.setText("Autorun.inf");
		FormData fd_autoruninfGroup = new FormData();
		fd_autoruninfGroup.top = new FormAttachment(cdImageOptionsGroup, 5, SWT.BOTTOM);
		fd_autoruninfGroup.bottom = new FormAttachment(0, 530);
		fd_autoruninfGroup.right = new FormAttachment(cdImageOptionsGroup, 0, SWT.RIGHT);
		fd_autoruninfGroup.left = new FormAttachment(cdImageOptionsGroup, 0, SWT.LEFT);
		autoruninfGroup.setLayoutData(fd_autoruninfGroup);
		autoruninfGroup.setLayout(new FormLayout());

		Group sizeGroup = new Group(this, SWT.NONE);

		Label exeNameLabel = new Label(autoruninfGroup, SWT.NONE);
		FormData fd_exeNameLabel = new FormData();
		exeNameLabel.setLayoutData(fd_exeNameLabel);
		exeNameLabel.setText("Exe Name:");

		exeName = new Text(autoruninfGroup, SWT.BORDER);
		fd_exeNameLabel.top = new FormAttachment(exeName, 0, SWT.TOP);
		exeName.setEnabled(false);
		// An emptied field removes the exeName key instead of storing an empty value; cdIcon,
		// cdLabel and additional follow the same rule.
		exeName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (exeNameChanged) {
					if (!iniDep.sectionExists("CDImage"))
						iniDep.addSection("CDImage");
					if (exeName.getText().length() <= 0)
						iniDep.removeValuePair("CDImage", "exeName");
					else
						iniDep.addValuePair("CDImage", "exeName", exeName.getText());
					exeNameChanged = false;
					isModified = true;
					change.fireChange(new ChangeEvent(1));
				}
			}
		});
		exeName.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				e.doit = true;
				if (Character.isWhitespace(e.keyCode))
					e.doit = false;
				else if (Character.isDigit(e.keyCode) && e.stateMask > 0)
					e.doit = false;
				else if (!Character.isLetterOrDigit(e.keyCode))
					e.doit = false;

				// Same filter as the name fields, except that the extra characters allowed are
				// '.', '_' and a backslash, so Windows-style paths can be typed.
				if (e.character == '.' || e.character == '_' || e.character == '\\')
					e.doit = true;
				else if (e.keyCode == SWT.BS) {
					e.doit = true;
				} else if (e.keyCode == SWT.ARROW_LEFT) {
					e.doit = true;
				} else if (e.keyCode == SWT.ARROW_RIGHT) {
					e.doit = true;
				}
				if (e.doit)
					exeNameChanged = true;
			}
		});
		exeName.setToolTipText("File to be executed by the Exe Cmd command.");
		FormData fd_exeName = new FormData();
		// The autorun fields start 57 pixels from the left, leaving room for their labels.
		fd_exeName.left = new FormAttachment(0, 57);
		exeName.setLayoutData(fd_exeName);

		Label exeCmdLabel = new Label(autoruninfGroup, SWT.NONE);
		fd_exeNameLabel.left = new FormAttachment(exeCmdLabel, 0, SWT.LEFT);
		FormData fd_exeCmdLabel = new FormData();
		fd_exeCmdLabel.top = new FormAttachment(0, 5);
		fd_exeCmdLabel.left = new FormAttachment(exeNameLabel, 0, SWT.LEFT);
		exeCmdLabel.setLayoutData(fd_exeCmdLabel);
		exeCmdLabel.setText("Exe Cmd:");

		// Read-only combo limited to open and shellexecute. The first is shown by default, and
		// only a user selection writes the cmd key.
		cmdCombo = new Combo(autoruninfGroup, SWT.READ_ONLY);
		cmdCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				iniDep.addValuePair("CDImage", "cmd", cmdCombo.getText());
				isModified = true;
				change.fireChange(new ChangeEvent(1));
			}
		});
		fd_exeName.top = new FormAttachment(cmdCombo, 5, SWT.BOTTOM);
		cmdCombo.setItems(new String[] { "open", "shellexecute" });
		cmdCombo.select(0);
		FormData fd_cmdCombo = new FormData();
		fd_cmdCombo.right = new FormAttachment(exeName, 0, SWT.RIGHT);
		fd_cmdCombo.top = new FormAttachment(exeCmdLabel, 0, SWT.TOP);
		fd_cmdCombo.left = new FormAttachment(exeNameLabel, 5, SWT.RIGHT);
		cmdCombo.setLayoutData(fd_cmdCombo);

		Label cdIconLabel = new Label(autoruninfGroup, SWT.NONE);
		FormData fd_cdIconLabel = new FormData();
		fd_cdIconLabel.top = new FormAttachment(exeName, 5, SWT.BOTTOM);
		fd_cdIconLabel.left = new FormAttachment(exeNameLabel, 0, SWT.LEFT);
		cdIconLabel.setLayoutData(fd_cdIconLabel);
		cdIconLabel.setText("CD Icon:");

		cdIcon = new Text(autoruninfGroup, SWT.BORDER);
		cdIcon.setToolTipText("Icon displayed in windows explorer.");
		fd_exeName.right = new FormAttachment(cdIcon, 0, SWT.RIGHT);
		FormData fd_cdIcon = new FormData();
		fd_cdIcon.left = new FormAttachment(0, 57);
		fd_cdIcon.top = new FormAttachment(exeName, 5, SWT.BOTTOM);
		cdIcon.setLayoutData(fd_cdIcon);
		cdIcon.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (cdIconChanged) {
					if (!iniDep.sectionExists("CDImage"))
						iniDep.addSection("CDImage");
					if (cdIcon.getText().length() <= 0)
						iniDep.removeValuePair("CDImage", "cdIcon");
					else
						iniDep.addValuePair("CDImage", "cdIcon", cdIcon.getText());
					cdIconChanged = false;
					isModified = true;
					change.fireChange(new ChangeEvent(1));
				}
			}
		});
		cdIcon.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				e.doit = true;
				if (Character.isWhitespace(e.keyCode))
					e.doit = false;
				else if (Character.isDigit(e.keyCode) && e.stateMask > 0)
					e.doit = false;
				else if (!Character.isLetterOrDigit(e.keyCode))
					e.doit = false;

				if (e.character == '.' || e.character == '_')
					e.doit = true;
				else if (e.keyCode == SWT.BS) {
					e.doit = true;
				} else if (e.keyCode == SWT.ARROW_LEFT) {
					e.doit = true;
				} else if (e.keyCode == SWT.ARROW_RIGHT) {
					e.doit = true;
				}
				if (e.doit)
					cdIconChanged = true;
			}
		});
		cdIcon.setEnabled(false);

		Label cdLabelLabel = new Label(autoruninfGroup, SWT.NONE);
		FormData fd_cdLabelLabel = new FormData();
		fd_cdLabelLabel.top = new FormAttachment(cdIcon, 5, SWT.BOTTOM);
		fd_cdLabelLabel.left = new FormAttachment(cdIconLabel, 0, SWT.LEFT);
		cdLabelLabel.setLayoutData(fd_cdLabelLabel);
		cdLabelLabel.setText("CD Label:");

		cdLabel = new Text(autoruninfGroup, SWT.BORDER);
		cdLabel.setToolTipText("Drive label in windows explorer.");
		// The CD label is limited to 32 characters.
		cdLabel.setTextLimit(32);
		FormData fd_cdLabel = new FormData();
		fd_cdLabel.right = new FormAttachment(cdIcon, 0, SWT.RIGHT);
		fd_cdLabel.left = new FormAttachment(0, 57);
		fd_cdLabel.top = new FormAttachment(cdIcon, 5, SWT.BOTTOM);
		cdLabel.setLayoutData(fd_cdLabel);
		cdLabel.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (cdLabelChanged) {
					if (!iniDep.sectionExists("CDImage"))
						iniDep.addSection("CDImage");
					if (cdLabel.getText().length() <= 0)
						iniDep.removeValuePair("CDImage", "cdLabel");
					else
						iniDep.addValuePair("CDImage", "cdLabel", cdLabel.getText());
					cdLabelChanged = false;
					isModified = true;
					change.fireChange(new ChangeEvent(1));
				}
			}
		});
		cdLabel.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				e.doit = true;
				if (Character.isWhitespace(e.keyCode))
					e.doit = false;
				else if (Character.isDigit(e.keyCode) && e.stateMask > 0)
					e.doit = false;
				else if (!Character.isLetterOrDigit(e.keyCode))
					e.doit = false;

				if (e.character == '.' || e.character == '_')
					e.doit = true;
				else if (e.keyCode == SWT.BS) {
					e.doit = true;
				} else if (e.keyCode == SWT.ARROW_LEFT) {
					e.doit = true;
				} else if (e.keyCode == SWT.ARROW_RIGHT) {
					e.doit = true;
				}
				if (e.doit)
					cdLabelChanged = true;
			}
		});
		cdLabel.setEnabled(false);

		Label additionalLabel = new Label(autoruninfGroup, SWT.NONE);
		FormData fd_additionalLabel = new FormData();
		fd_additionalLabel.top = new FormAttachment(cdLabel, 5, SWT.BOTTOM);
		fd_additionalLabel.left = new FormAttachment(cdLabelLabel, 0, SWT.LEFT);
		additionalLabel.setLayoutData(fd_additionalLabel);
		additionalLabel.setText("Additional:");

		additional = new Text(autoruninfGroup, SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		// Multi-line autorun text. initScreen turns stored backslash-n escapes into line breaks
		// for display, and this handler passes getText to iniDep unchanged.
		additional.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (additionalChanged) {
					if (!iniDep.sectionExists("CDImage"))
						iniDep.addSection("CDImage");
					if (additional.getText().length() <= 0)
						iniDep.removeValuePair("CDImage", "additional");
					else
						iniDep.addValuePair("CDImage", "additional", additional.getText());
					additionalChanged = false;
					isModified = true;
					change.fireChange(new ChangeEvent(1));
				}
			}
		});
		additional.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				additionalChanged = true;
			}
		});
		additional.setToolTipText("Place additional autorun commands here.");
		FormData fd_additional = new FormData();
		fd_additional.bottom = new FormAttachment(100, -5);
		fd_additional.right = new FormAttachment(100, -5);
		fd_additional.top = new FormAttachment(cdLabel, 5, SWT.BOTTOM);
		fd_additional.left = new FormAttachment(additionalLabel, 5, SWT.RIGHT);
		additional.setLayoutData(fd_additional);

		Label indexLabel = new Label(autoruninfGroup, SWT.NONE);
		fd_cdIcon.right = new FormAttachment(indexLabel, -5, SWT.LEFT);
		FormData fd_indexLabel = new FormData();
		fd_indexLabel.top = new FormAttachment(exeName, 5, SWT.BOTTOM);
		indexLabel.setLayoutData(fd_indexLabel);
		indexLabel.setText("Index:");

		iconIndex = new Text(autoruninfGroup, SWT.BORDER);
		iconIndex.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (iconIndexChanged) {
					if (!iniDep.sectionExists("CDImage"))
						iniDep.addSection("CDImage");
					iniDep.addValuePair("CDImage", "iconIndex", iconIndex.getText());
					iconIndexChanged = false;
					isModified = true;
					change.fireChange(new ChangeEvent(1));
				}
			}
		});
		iconIndex.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				e.doit = true;
				// Looser than the other filters: at first only whitespace, digits with a modifier
				// and letters are rejected, so other key codes stay allowed. Plain digits,
				// Backspace and the arrows are then allowed explicitly.
				if (Character.isWhitespace(e.keyCode))
					e.doit = false;
				else if (Character.isDigit(e.keyCode) && e.stateMask > 0)
					e.doit = false;
				else if (Character.isLetter(e.keyCode))
					e.doit = false;

				if (Character.isDigit(e.character))
					e.doit = true;
				else if (e.keyCode == SWT.BS) {
					e.doit = true;
				} else if (e.keyCode == SWT.ARROW_LEFT) {
					e.doit = true;
				} else if (e.keyCode == SWT.ARROW_RIGHT) {
					e.doit = true;
				}
				if (e.doit)
					iconIndexChanged = true;
			}
		});
		fd_indexLabel.left = new FormAttachment(iconIndex, -37, SWT.LEFT);
		fd_indexLabel.right = new FormAttachment(iconIndex, -5, SWT.LEFT);
		// Default icon index shown before initScreen runs; this setText does not arm the flag, so
		// nothing is written.
		iconIndex.setText("0");
		iconIndex.setToolTipText("Index of icon in file.");
		FormData fd_iconIndex = new FormData();
		// The icon index field is 50 pixels wide at the right edge, with its label 32 pixels wide
		// to its left.
		fd_iconIndex.left = new FormAttachment(100, -55);
		fd_iconIndex.right = new FormAttachment(100, -5);
		fd_iconIndex.top = new FormAttachment(indexLabel, 0, SWT.TOP);
		iconIndex.setLayoutData(fd_iconIndex);

		CLabel helpButton = new CLabel(autoruninfGroup, SWT.NONE);
		helpButton.setImage(SWTResourceManager.getImage(IsoBuilder.class, "help_contents.gif"));
		helpButton.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				HelpPanel hp = new HelpPanel(getDisplay(), SWT.TITLE | SWT.RESIZE | SWT.CLOSE | SWT.MIN | SWT.MAX);
				hp.open(getDisplay(), "ISOHelp.html", "Autorun");
			}
		});
		helpButton.setToolTipText("Help on autorun comands.");
		FormData fd_helpButton = new FormData();
		fd_helpButton.bottom = new FormAttachment(0, 26);
		fd_helpButton.top = new FormAttachment(0, 5);
		fd_helpButton.right = new FormAttachment(iconIndex, 0, SWT.RIGHT);
		helpButton.setLayoutData(fd_helpButton);
		helpButton.setText("");

		sizeGroup.setText("Size");
		FormData fd_sizeGroup = new FormData();
		fd_sizeGroup.right = new FormAttachment(autoruninfGroup, 0, SWT.RIGHT);
		// The size group occupies the last 50 pixels and shares its bottom edge with the files
		// group.
		fd_sizeGroup.top = new FormAttachment(100, -50);
		fd_sizeGroup.bottom = new FormAttachment(isoImageFilesGroup, 0, SWT.BOTTOM);
		fd_sizeGroup.left = new FormAttachment(autoruninfGroup, 0, SWT.LEFT);
		sizeGroup.setLayoutData(fd_sizeGroup);
		sizeGroup.setLayout(new FormLayout());

		// Read-only: the total changes only through the tree handlers, walkDir, scanForSize and
		// the values loaded by initScreen and fillScreen.
		packageSize = new Text(sizeGroup, SWT.BORDER | SWT.READ_ONLY);
		FormData fd_packageSize = new FormData();
		fd_packageSize.right = new FormAttachment(0, 120);
		fd_packageSize.top = new FormAttachment(0, 5);
		fd_packageSize.left = new FormAttachment(0, 5);
		packageSize.setLayoutData(fd_packageSize);

		Label kbLabel = new Label(sizeGroup, SWT.NONE);
		FormData fd_kbLabel = new FormData();
		fd_kbLabel.top = new FormAttachment(packageSize, 0, SWT.TOP);
		fd_kbLabel.left = new FormAttachment(packageSize, 5, SWT.RIGHT);
		kbLabel.setLayoutData(fd_kbLabel);
		kbLabel.setText("Kb");

		warningLabel = new CLabel(sizeGroup, SWT.NONE);
		FormData fd_warningLabel = new FormData();
		fd_warningLabel.top = new FormAttachment(kbLabel, 0, SWT.TOP);
		fd_warningLabel.left = new FormAttachment(0, 150);
		warningLabel.setLayoutData(fd_warningLabel);
		warningLabel.setText("");

		CLabel sizeHelpLabel = new CLabel(sizeGroup, SWT.NONE);
		sizeHelpLabel.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				HelpPanel hp = new HelpPanel(getDisplay(), SWT.TITLE | SWT.RESIZE | SWT.CLOSE | SWT.MIN | SWT.MAX);
				hp.open(getDisplay(), "ISOHelp.html", null);
			}
		});
		fd_warningLabel.right = new FormAttachment(sizeHelpLabel, -5, SWT.LEFT);
		sizeHelpLabel.setImage(SWTResourceManager.getImage(IsoBuilder.class, "help_contents.gif"));
		FormData fd_sizeHelpLabel = new FormData();
		fd_sizeHelpLabel.left = new FormAttachment(100, -27);
		fd_sizeHelpLabel.right = new FormAttachment(100, -5);
		fd_sizeHelpLabel.bottom = new FormAttachment(warningLabel, 19, SWT.TOP);
		fd_sizeHelpLabel.top = new FormAttachment(warningLabel, 0, SWT.TOP);
		sizeHelpLabel.setLayoutData(fd_sizeHelpLabel);
		sizeHelpLabel.setToolTipText("Help for Deploy page.");
		sizeHelpLabel.setText("");

		Group zipFileGroup = new Group(this, SWT.NONE);
		FormData fd_zipFileGroup = new FormData();
		fd_zipFileGroup.top = new FormAttachment(autoruninfGroup, 5, SWT.BOTTOM);
		// The ZIP group fills the space between Autorun.inf and the size group.
		fd_zipFileGroup.bottom = new FormAttachment(sizeGroup, 0, SWT.TOP);
		fd_zipFileGroup.right = new FormAttachment(sizeGroup, 0, SWT.RIGHT);
		fd_zipFileGroup.left = new FormAttachment(autoruninfGroup, 0, SWT.LEFT);
		zipFileGroup.setLayoutData(fd_zipFileGroup);
		zipFileGroup.setLayout(new FormLayout());
		zipFileGroup.setText("ZIP File");

		createZipFileButton = new Button(zipFileGroup, SWT.CHECK);
		createZipFileButton.addMouseListener(new MouseAdapter() {
			/**
			 * This will result in the creation of a ZIP file when the project is built.
			 */
			public void mouseUp(MouseEvent e) {
				// Writes createZipFile into the ZipFile section, which initScreen creates if it is
				// absent.
				if (createZipFileButton.getSelection())
					iniDep.addValuePair("ZipFile", "createZipFile", "true");
				else
					iniDep.addValuePair("ZipFile", "createZipFile", "false");
				extraChanged = false;
				isModified = true;
				change.fireChange(new ChangeEvent(1));
			}
		});
		FormData fd_createZipFileButton = new FormData();
		fd_createZipFileButton.top = new FormAttachment(0, 5);
		fd_createZipFileButton.left = new FormAttachment(0, 5);
		createZipFileButton.setLayoutData(fd_createZipFileButton);
		createZipFileButton.setToolTipText("If checked then a ZIP file will be created.");
		createZipFileButton.setText("Create ZIP file");

		Label zipNameLabel = new Label(zipFileGroup, SWT.NONE);
		FormData fd_zipNameLabel = new FormData();
		fd_zipNameLabel.top = new FormAttachment(createZipFileButton, 5, SWT.BOTTOM);
		fd_zipNameLabel.left = new FormAttachment(createZipFileButton, 0, SWT.LEFT);
		zipNameLabel.setLayoutData(fd_zipNameLabel);
		zipNameLabel.setText("Name");

		zipName = new Text(zipFileGroup, SWT.BORDER);
		zipName.addKeyListener(new KeyAdapter() {
			/**
			 * Filter for names allowed in a ZIP file name.
			 */
			public void keyPressed(KeyEvent e) {
				e.doit = true;
				if (Character.isWhitespace(e.keyCode))
					e.doit = false;
				else if (Character.isDigit(e.keyCode) && e.stateMask > 0)
					e.doit = false;
				else if (!Character.isLetterOrDigit(e.keyCode))
					e.doit = false;

				if (e.character == '.' || e.character == '_' || e.character == '-')
					e.doit = true;
				else if (e.keyCode == SWT.BS) {
					e.doit = true;
				} else if (e.keyCode == SWT.ARROW_LEFT) {
					e.doit = true;
				} else if (e.keyCode == SWT.ARROW_RIGHT) {
					e.doit = true;
				}
				if (e.doit)
					zipNameChanged = true;
			}
		});
		zipName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Same extension rule as isoName but with .zip, so backup becomes backup.zip and
				// archive.ZIP stays as it is.
				if (zipNameChanged) {
					if (!iniDep.sectionExists("ZipFile"))
						iniDep.addSection("ZipFile");
					String s = zipName.getText();
					int x = s.lastIndexOf('.');
					if (x == -1 || s.substring(x).compareToIgnoreCase(".zip") != 0)
						s += ".zip";
					iniDep.addValuePair("ZipFile", "zipName", s);
					zipNameChanged = false;
					isModified = true;
					change.fireChange(new ChangeEvent(1));
				}
			}
		});
		FormData fd_zipName = new FormData();
		fd_zipName.top = new FormAttachment(zipNameLabel, 0, SWT.TOP);
		fd_zipName.right = new FormAttachment(100, -5);
		fd_zipName.left = new FormAttachment(zipNameLabel, 5, SWT.RIGHT);
		zipName.setLayoutData(fd_zipName);
		// Default shown before initScreen runs; it is not written here because zipNameChanged is
		// false.
		zipName.setText("deploy.zip");
	}

	// -------------------------------------------------------------------------
	/**
	 * Fill screen with data from files. Check status of elements to settings in
	 * the dep file.
	 * 
	 * @param iDep
	 *            reference for the config.ini
	 * @param iPkg
	 *            reference for the package.ini
	 * @param prjPath
	 *            is the holding directory for this project
	 */
	public void initScreen(IniFile iDep, IniFile iPkg, String prjPath) {
		// Null arguments keep the references from an earlier call, so the first call needs both,
		// since the code below and buildTree dereference them.
		if (iDep != null)
			iniDep = iDep;
		if (iPkg != null)
			iniPkg = iPkg;

		// Icons are loaded once and reused on later calls.
		if (folderImage == null)
			folderImage = SWTResourceManager.getImage(IsoBuilder.class, "/folder.png");
		if (fileImage == null)
			fileImage = SWTResourceManager.getImage(IsoBuilder.class, "/file.png");
		if (pkgImage == null)
			pkgImage = SWTResourceManager.getImage(IsoBuilder.class, "/iso_16.png");

		String isoePath = null;
		Preferences prefs = Activator.getDefault().getPluginPreferences();
		isoePath = prefs.getString("isoePathPref");

		// Creates the CD Root item only if the tree is empty; fillScreen at the end clears the
		// tree and recreates it anyway.
		if (fileListTree.getItemCount() == 0) {
			TreeItem ti = new TreeItem(fileListTree, SWT.NONE);
			ti.setText(0, "CD Root");
			ti.setImage(pkgImage);
			ti.setData("top", true);
		}

		// Guarantees the CDImage section, so the check below always passes and the handlers that
		// write CDImage without checking find it.
		if (!iniDep.sectionExists("CDImage"))
			iniDep.addSection("CDImage");

		if (iniDep.sectionExists("CDImage")) {
			boolean b = iniDep.getSectionValueAsBoolean("CDImage", "createCdImage");
			createCdImageButton.setSelection(b);

			// Each setText below fires the field's modify listener, but the changed flags are
			// false, so the loaded values are neither written back nor counted as edits.
			String s = iniDep.getSectionValueAsString("CDImage", "isoName");
			if (s != null) {
				isoName.setText(s);
			}
			s = iniDep.getSectionValueAsString("CDImage", "isoImageLabel");
			if (s != null)
				isoImageLabel.setText(s);

			s = iniDep.getSectionValueAsString("CDImage", "publisherId");
			if (s != null)
				publisherId.setText(s);

			s = iniDep.getSectionValueAsString("CDImage", "preparerId");
			if (s != null)
				preparerId.setText(s);

			s = iniDep.getSectionValueAsString("CDImage", "extraCmds");
			if (s != null)
				extraCmds.setText(s);

			b = iniDep.getSectionValueAsBoolean("CDImage", "julietDir");
			jolietDirectoryButton.setSelection(b);

			b = iniDep.getSectionValueAsBoolean("CDImage", "startingPeriod");
			allowStartingPeriodButton.setSelection(b);

			b = iniDep.getSectionValueAsBoolean("CDImage", "zeroUid");
			zeroUidButton.setSelection(b);

			b = iniDep.getSectionValueAsBoolean("CDImage", "transTbl");
			createTranstblButton.setSelection(b);

			b = iniDep.getSectionValueAsBoolean("CDImage", "autoRun");
			autoRunCdButton.setSelection(b);
			// The autorun fields are enabled or disabled to match the stored autoRun value.
			if (b)
				setAutorunFields(true);
			else
				setAutorunFields(false);

			s = iniDep.getSectionValueAsString("CDImage", "cdIcon");
			if (s != null)
				cdIcon.setText(s);

			s = iniDep.getSectionValueAsString("CDImage", "iconIndex");
			if (s != null)
				iconIndex.setText(s);

			s = iniDep.getSectionValueAsString("CDImage", "cdLabel");
			if (s != null)
				cdLabel.setText(s);

			s = iniDep.getSectionValueAsString("CDImage", "exeName");
			if (s != null)
				exeName.setText(s);

			s = iniDep.getSectionValueAsString("CDImage", "cmd");
			if (s != null)
				cmdCombo.setText(s);

			s = iniDep.getSectionValueAsString("CDImage", "additional");
			if (s != null)
				additional.setText(s.replaceAll("\\\\n", "\r\n"));

			s = iniDep.getSectionValueAsString("CDImage", "buildDir");
			if (s != null)
				buildDir.setText(s);
			else {
				// With no stored build directory, the field defaults to the isoePathPref
				// preference plus build; the default is stored, the panel is marked modified, and
				// the user is told.
				buildDir.setText(isoePath + File.separator + "build");
				if (!iniDep.sectionExists("CDImage"))
					iniDep.addSection("CDImage");
				iniDep.addValuePair("CDImage", "buildDir", buildDir.getText());
				isModified = true;
				change.fireChange(new ChangeEvent(1));

				MessageBox mb = new MessageBox(getShell(), SWT.OK);
				mb.setText("ISO Builder");
				mb.setMessage("No build directory defined for the ISO Builder file.\nAdded the default build directory.");
				mb.open();
			}

			s = iniDep.getSectionValueAsString("CDImage", "size");
			if (s != null)
				packageSize.setText(s);
		}

		// The ZipFile section gets the same guarantee, and a missing zipName is stored as
		// deploy.zip, matching the constructor's default text.
		if (!iniDep.sectionExists("ZipFile"))
			iniDep.addSection("ZipFile");
		boolean b = iniDep.getSectionValueAsBoolean("ZipFile", "createZipFile");
		createZipFileButton.setSelection(b);

		String s = iniDep.getSectionValueAsString("ZipFile", "zipName");
		if (s != null)
			zipName.setText(s);
		else
			iniDep.addSection("ZipFile", "zipName", "deploy.zip");
		
		// Rebuilds the tree from iniPkg and reloads the size field.
		fillScreen("CDImage");
	}

	// -------------------------------------------------------------------------
	/**
	 * Fills in the elements on the panel with the file contents.
	 * 
	 * @param secName
	 *            is the section being handled
	 */
	private void fillScreen(String secName) {
		// sectionName names the iniPkg section from which buildTree reads the dest value.
		sectionName = secName;
		getShell().setCursor(hourGlass);

		// Fill in the package info fields
		if (iniDep.getSectionValueAsString("CDImage", "size") != null)
			packageSize.setText(iniDep.getSectionValueAsString("CDImage", "size"));
		else
			packageSize.setText("");
		// The tree is emptied first, so buildTree recreates CD Root and every item from iniPkg
		// without duplicates.
		fileListTree.removeAll();
		buildTree();

		getShell().setCursor(null);
	}

	// -------------------------------------------------------------------------
	/**
	 * Builds the tree structure from the iniPkg. Each section is a directory
	 * path and each key in a section is added as a file in the directory of
	 * the section that it was found in.
	 */
	private void buildTree() {

		if (folderImage == null)
			folderImage = SWTResourceManager.getImage(IsoBuilder.class, "/folder.png");
		if (fileImage == null)
			fileImage = SWTResourceManager.getImage(IsoBuilder.class, "/file.png");
		if (pkgImage == null)
			pkgImage = SWTResourceManager.getImage(IsoBuilder.class, "/iso_16.png");

		if (fileListTree.getItemCount() == 0) {
			TreeItem ti = new TreeItem(fileListTree, SWT.NONE);
			ti.setText(0, "CD Root");
			ti.setImage(pkgImage);
			ti.setData("top", true);
		}

		TreeItem parent = fileListTree.getItem(0);
		// iPath is the dest value from the package section named by sectionName; a folder segment
		// met with no parent item that equals it, or equals the root text, gets no tree item.
		String iPath = iniPkg.getSectionValueAsString(sectionName, "dest");

		Object[] secs = iniPkg.getSectionNames();
		// Maps each section path already turned into a folder item, such as A or A/B, to that
		// item, keeping insertion order.
		Map<String, TreeItem> ds = new LinkedHashMap<String, TreeItem>();
		int i;
		for (i = 0; i < secs.length; i++) {

			// Sections are split into folder segments, so A/B/C becomes A, B and C; path grows by
			// one segment at a time as the loops advance.
			String[] dirs = ((String) secs[i]).split("/");
			String path = dirs[0];

			TreeItem dirItem = null;
			int d;
			TreeItem save = null;

			// Skip the directories that are already in the tree.
			for (d = 0; d < dirs.length; d++) {
				save = ds.get(path);
				if (save == null)
					break;
				else
					dirItem = save;
				if (d + 1 < dirs.length) {
					path += "/" + dirs[d + 1];
				}
			}

			// Creates an item for each remaining segment under the deepest folder found, or under
			// CD Root when none was found, and records it under its path so later sections reuse
			// it.
			for (; d < dirs.length; d++) {
				if (dirItem == null) {
					if (dirs[d].equals(iPath) || dirs[d].equals(parent.getText())) {
						continue;
					}
					TreeItem t = new TreeItem(parent, SWT.NONE);
					t.setText(dirs[d]);
					t.setImage(folderImage);
					t.setData("isdir", true);
					t.setChecked(true);
					t.setGrayed(false);
					ds.put(path, t);
					dirItem = t;
				} else {
					TreeItem t = new TreeItem(dirItem, SWT.NONE);
					t.setText(dirs[d]);
					t.setImage(folderImage);
					t.setData("isdir", true);
					t.setChecked(true);
					t.setGrayed(false);
					ds.put(path, t);
					dirItem = t;
				}

				if (d + 1 < dirs.length) {
					path += "/" + dirs[d + 1];
				}
			}
		}

		// A second pass adds the files. Each key of a section becomes a file item under that
		// section's folder, or under CD Root when the section has no folder item, as with the CD
		// Root section itself.
		for (i = 0; i < secs.length; i++) {
			TreeItem dirItem = ds.get(secs[i]);
			if (dirItem == null)
				dirItem = parent;
			Object[] keys = iniPkg.getSectionKeys(secs[i]);
			TreeItem last = null;
			for (int x = 0; x < keys.length; x++) {
				TreeItem t = new TreeItem(dirItem, SWT.NONE);
				t.setText((String) keys[x]);
				t.setImage(fileImage);
				t.setData("isdir", false);
				String v = iniPkg.getSectionValueAsString(secs[i], keys[x]);
				String[] parts = v.split(",");
				// The first comma field sets the check box: t or T checks it, and anything else
				// leaves it unchecked.
				if (parts[0].charAt(0) == 't' || parts[0].charAt(0) == 'T')
					t.setChecked(true);
				last = t;
			}
			// Updates the ancestors' checked and grayed state once per section, starting from its
			// last file.
			if (keys.length > 0 && last != null)
				grayParentItems(last);
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Save the information to the elements of the configuration file.
	 * 
	 * @param monitor
	 *            status monitor for the changes
	 */
	public void saveInfo(IProgressMonitor monitor) {
		// Writes the settings file with the topDepSection header; its boolean result starts the
		// saved flag.
		boolean saved = iniDep.writeFile(topDepSection);

		// Write out the package file.
		String pkgName = iniPkg.getFileName();
		if (fileListTree.getItemCount() > 0) {
			try {
				// The package file is rewritten in full from iniPkg at the path iniPkg reports,
				// and a write failure clears saved.
				BufferedWriter out = new BufferedWriter(new FileWriter(pkgName));
				buildTreePackage(out, fileListTree.getItem(0));
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				saved = false;
			}
		}

		// A file that could not be written keeps the changes: the editor stays dirty.
		if (!saved) {
			MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setText("ISO Builder");
			mb.setMessage("The settings could not all be saved:\n" + iniDep.getFileName() + "\n" + pkgName);
			mb.open();
			change.fireChange(new ChangeEvent(1));
			// A canceled monitor tells the caller the save did not complete, and isModified stays
			// true.
			monitor.setCanceled(true);
			monitor.done();
			return;
		}
		monitor.done();
		// The dirty flag is cleared only after both files were written.
		isModified = false;
	}

	// -------------------------------------------------------------------------
	/**
	 * Return if this panel has been changed.
	 */
	public boolean hasChanged() {
		return isModified;
	}

	// -------------------------------------------------------------------------
	/**
	 * Set the ChangeEvent reference.
	 * 
	 * @param c
	 *            reference to report changes.
	 */
	public void setChange(Changes c) {
		// Must be set before initScreen runs or the user edits anything, since most handlers call
		// fireChange on it.
		change = c;
	}

	// -------------------------------------------------------------------------
	/**
	 * Build the package file path to the file in tree.
	 * 
	 * @param ti
	 *            is a file or directory in the tree
	 */
	private String buildDirectoryPath(TreeItem ti) {
		// Joins the names of ti's ancestors from the first level below CD Root down to its parent,
		// leaving out both the root and ti itself. For example, CD Root > A > B > f.txt gives A/B,
		// while an item directly under CD Root, or CD Root itself, gives null.
		String p = null;
		while (ti.getParentItem() != null) {
			if (ti.getParentItem().getParentItem() != null) {
				if (p == null)
					p = ti.getParentItem().getText();
				else
					p = ti.getParentItem().getText() + "/" + p;
			}
			ti = ti.getParentItem();
		}
		return p;
	}

	// -------------------------------------------------------------------------
	/**
	 * Writes the package file from the sections of the package information.
	 * Each section contains one directory.
	 * 
	 * @param out
	 *            <code>BufferedWriter</code>
	 * @param ti
	 *            is a directory in the tree at the base for the iso disk being
	 *            generated
	 */
	private void buildTreePackage(BufferedWriter out, TreeItem ti) throws IOException {
		// Output is the topFileSection header, then for each iniPkg section a [name] line, one
		// tab-indented key = value line per key, and a blank line. IO errors are printed and
		// rethrown so saveInfo reports the failure.
		Object[] secs = iniPkg.getSectionNames();

		try {
			out.write(topFileSection + "\n");
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		for (int i = 0; i < secs.length; i++) {
			try {
				out.write("[" + secs[i] + "]" + "\n");
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}

			Object[] keys = iniPkg.getSectionKeys(secs[i]);
			for (int x = 0; x < keys.length; x++) {
				try {
					out.write("\t" + keys[x] + " = " + iniPkg.getSectionValueAsString(secs[i], keys[x]) + "\n");
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
			try {
				out.write("\n");
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Gray the parent items up to the tree node based on the selected setting
	 * of their children.
	 * 
	 * @param ti
	 *            is the <code>TreeItem</code> whose parents are checked
	 */
	private void grayParentItems(TreeItem ti) {
		// Counts the checked siblings of ti. If all are checked, the parent is checked and not
		// grayed; if some are, it is checked and grayed; if none are, it is unchecked. For
		// example, 2 of 3 checked grays the parent. The method then recurses on the parent, so the
		// state propagates up to CD Root.
		int checked = 0;
		if (ti.getParentItem() != null) {
			TreeItem[] tis = ti.getParentItem().getItems();

			for (int i = 0; i < tis.length; i++)
				if (tis[i].getChecked())
					checked++;

			if (checked == tis.length) {
				ti.getParentItem().setChecked(true);
				ti.getParentItem().setGrayed(false);
			} else if (checked > 0 && checked != tis.length) {
				ti.getParentItem().setChecked(true);
				ti.getParentItem().setGrayed(true);
			} else {
				ti.getParentItem().setChecked(false);
				ti.getParentItem().setGrayed(false);
			}
			grayParentItems(ti.getParentItem());
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Walks all files and directories below the path supplied and adds them to
	 * the tree and the package.
	 * 
	 * @param dir
	 *            is the initial parent to be scanned
	 * @param ti
	 *            is the parent holder for the files being added to the tree
	 */
	public void walkDir(File dir, TreeItem ti) {

		// listFiles returns null when dir is not a readable directory, and in that case nothing is
		// added.
		File listFile[] = dir.listFiles();

		if (listFile != null) {
			for (int i = 0; i < listFile.length; i++) {
				// Each subfolder gets a checked folder item, a section for its full path and a
				// recursive walk, so nested sections are created parent first.
				if (listFile[i].isDirectory()) {

					TreeItem td = new TreeItem(ti, SWT.NONE);
					td.setText(0, listFile[i].getName());
					td.setChecked(true);
					td.setImage(folderImage);
					td.setData("isdir", true);

					String sec = buildDirectoryPath(td);
					if (sec != null)
						sec = sec + "/" + td.getText();
					else
						sec = td.getText();
					iniPkg.addSection(sec);
					walkDir(listFile[i], td);
				} else {
					// Each file gets a checked item and a key in its parent folder's section,
					// whose value is t plus the file's parent directory. Its rounded size is added
					// to the total, which is reformatted and stored once per file.
					TreeItem t = new TreeItem(ti, SWT.NONE);
					t.setText(0, listFile[i].getName());
					t.setChecked(true);
					t.setImage(fileImage);
					t.setData("isdir", false);

					String sec = buildDirectoryPath(t);
					iniPkg.addSection(sec, t.getText(), "t," + listFile[i].getParent());

					long fSize = listFile[i].length();
					int pSize = 0;
					if (fSize < KBYTE)
						pSize++;
					else {
						pSize += fSize / KBYTE;
						if (fSize % KBYTE > 0)
							pSize++;
					}
					if (packageSize.getText().length() > 0) {
						int k = Integer.parseInt(packageSize.getText().replaceAll(",", ""));
						packageSize.setText(String.format("%,d", pSize + k));
						if (!iniDep.sectionExists("CDImage"))
							iniDep.addSection("CDImage");
						iniDep.addValuePair("CDImage", "size", packageSize.getText());
					} else {
						packageSize.setText(String.format("%,d", pSize));
						if (!iniDep.sectionExists("CDImage"))
							iniDep.addSection("CDImage");
						iniDep.addValuePair("CDImage", "size", packageSize.getText());
					}
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Removes the selected item from the package and if it is a directory, all
	 * children.
	 * 
	 * @param ti
	 *            is directory <code>TreeItem</code> to be removed
	 */
	private void removeFromPackage(TreeItem ti) {
		// Clears ti's descendants from iniPkg but not ti itself. File keys are removed with their
		// size subtracted, and subfolders are emptied recursively before their own section is
		// removed.
		TreeItem[] tis = ti.getItems();
		for (int i = 0; i < tis.length; i++) {
			Object f = tis[i].getData("isdir");
			boolean flag = false;
			if (f != null)
				flag = ((Boolean) f).booleanValue();
			String p = buildDirectoryPath(tis[i]);
			if (!flag) {
				// Only files whose path names an existing section are handled; ps[1] and the
				// optional ps[2] locate the source file, as in the remove handler.
				if (iniPkg.sectionExists(p)) {
					String[] ps = iniPkg.getSectionValueAsString(p, tis[i].getText()).split(",");

					File fp = null;
					if (ps.length > 2)
						fp = new File(ps[1] + File.separator + ps[2]);
					else
						fp = new File(ps[1] + File.separator + tis[i].getText());
					long fSize = fp.length();
					int pSize = 0;
					if (fSize < KBYTE)
						pSize++;
					else {
						pSize += fSize / KBYTE;
						if (fSize % KBYTE > 0)
							pSize++;
					}
					// Subtracts only when the total field is not empty, so 1,203 minus 3 gives
					// 1,200.
					if (packageSize.getText().length() > 0) {
						int k = Integer.parseInt(packageSize.getText().replaceAll(",", ""));
						packageSize.setText(String.format("%,d", k - pSize));
						if (!iniDep.sectionExists("CDImage"))
							iniDep.addSection("CDImage");
						iniDep.addValuePair("CDImage", "size", packageSize.getText());
					}
					iniPkg.removeValuePair(p, tis[i].getText());
				}
			} else {
				// Builds the subfolder's own section name from its path plus its name, matching
				// how the folder was added.
				if (p == null)
					p = tis[i].getText();
				else
					p = p + "/" + tis[i].getText();
				removeFromPackage(tis[i]);
				iniPkg.removeSection(p);
			}
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Rescans the package files and updates the package size if it changed.
	 */
	private void scanForSize() {
		// Compares the rescanned total with the displayed one, and marks the panel modified only
		// when they differ or the field was empty. For example, if 1,203 is shown but the files
		// now total 1,150, the field and the CDImage size become 1,150.
		getShell().setCursor(hourGlass);
		int x = getPackageSize(fileListTree.getItem(0));
		if (packageSize.getText().length() > 0) {
			int k = Integer.parseInt(packageSize.getText().replaceAll(",", ""));
			if (x != k) {
				packageSize.setText(String.format("%,d", x));
				if (!iniDep.sectionExists("CDImage"))
					iniDep.addSection("CDImage");
				iniDep.addValuePair("CDImage", "size", packageSize.getText());
				isModified = true;
				change.fireChange(new ChangeEvent(1));
			}
		} else {
			packageSize.setText(String.format("%,d", x));
			if (!iniDep.sectionExists("CDImage"))
				iniDep.addSection("CDImage");
			iniDep.addValuePair("CDImage", "size", packageSize.getText());
			isModified = true;
			change.fireChange(new ChangeEvent(1));
		}

		getShell().setCursor(null);
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the package size of the files in the package. Walks all of the
	 * files and gets their size.
	 * 
	 * @param ti
	 *            is the top level directory to be checked
	 * @return size in Kb
	 */
	private int getPackageSize(TreeItem ti) {
		// Sums the rounded KB size of every key in every iniPkg section, whatever its t/f flag,
		// reading each file from disk at the source directory (and optional source name) in its
		// value. Values without a directory field, missing files and directories add nothing.
		int pSize = 0;
		Object[] secs = iniPkg.getSectionNames();
		long fSize = 0L;

		for (int i = 0; i < secs.length; i++) {
			Object[] keys = iniPkg.getSectionKeys(secs[i]);
			for (int x = 0; x < keys.length; x++) {
				String v = iniPkg.getSectionValueAsString(secs[i], keys[x]);
				String[] a = v.split(",");
				if (a.length > 1) {
					File f = null;
					if (a.length > 2)
						f = new File(a[1] + File.separatorChar + a[2]);
					else
						f = new File(a[1] + File.separatorChar + keys[x]);
					if (f != null && f.exists() && f.isFile()) {
						fSize = f.length();
						if (fSize < KBYTE)
							pSize++;
						else {
							pSize += fSize / KBYTE;
							if (fSize % KBYTE > 0)
								pSize++;
						}
					}
				}
			}
		}
		return pSize;
	}

	// -------------------------------------------------------------------------
	/**
	 * Set the autorun fields enabled status.
	 * 
	 * @param f
	 *            flag set to enable or not
	 */
	private void setAutorunFields(boolean f) {
		// Enables or disables every child of the Autorun.inf group, including the labels and the
		// help icon, together with the Set Autorun Exe menu item.
		Control[] c = autoruninfGroup.getChildren();
		for (int i = 0; i < c.length; i++)
			c[i].setEnabled(f);
		autorunMenuItem.setEnabled(f);
	}

	// -------------------------------------------------------------------------
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
