/*
 * A two-page editor for .isoe files: page 0 is a text editor on the file itself and page 1 is an
 * IsoBuilder form. init requires a file input, loads the file as an IniFile and derives a sibling
 * .pkg file, creating it with a comment header if it is missing. It also builds a Changes object
 * whose events drive the dirty flag, and the workbench calls it before createPages, which hands
 * that object to the form. Each page switch reloads the form from both IniFiles and the file's
 * folder. Saving writes whichever page changed, and a workspace listener closes the editor when
 * its project closes.
 */
package cyvanex.editors;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.ui.IPackagesViewPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;

public class MultiPageEditor extends MultiPageEditorPart implements IResourceChangeListener{
	/**
	 * Text page, whose editor input resourceChanged also uses to find this editor's project and
	 * page.
	 */
	private TextEditor editor;
	private IsoBuilder isoBuilder = null;
	private IWorkbench workbench = null;
	private IniFile iniDep = null;
	private IniFile iniPkg = null;
	/**
	 * Form-side dirty flag: set by change events of type 1, cleared by type 2 and by doSave, and
	 * combined with the page editors' state in isDirty.
	 */
	private boolean isPageModified = false;
	private File fn =null;
	private Changes changes = null;
	/**
	 * Every viewer hooked by initListener is kept here so dispose can detach the shared listener
	 * from each one.
	 */
	private HashSet<TreeViewer> treeViewers = new HashSet<TreeViewer>();
	private ISelectionListener selectionListener = null;
	/**
	 * Header written into a newly created .pkg file, so each line is an INI comment starting with
	 * a semicolon.
	 */
	private String topFileSection =
			 "; Comments start with a semicolon.\n" +
			 "; Each section is a directory path.\n" +
		     "; The key is a file name.\n" +
			 "; The value of a key is a comma seperated string with the following format.\n" +
			 ";   Ex:  filename = checked,source\n" +
		     "; Checked is a t or f value\n" +
			 "; Source is a directory path of file on local system.\n";


	public MultiPageEditor() {
		super();
		// Registered for the editor's whole lifetime and removed again in dispose.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	void createPage0() {
		try {
			editor = new TextEditor();
			// The text page shares this editor's own input, so it edits the .isoe file directly.
			int index = addPage(editor, getEditorInput());
			setPageText(index, editor.getTitle());
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	void createPage1() {
		isoBuilder = new IsoBuilder(getContainer(),SWT.NONE);
		// changes was created in init, which the workbench runs before createPages, so the form
		// receives a live instance.
		isoBuilder.setChange(changes);
		int index = addPage(isoBuilder);
		setPageText(index, "ISO Builder");
	}

	protected void createPages() {
		createPage0();
		createPage1();
	}

	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		if (selectionListener != null)
			getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(selectionListener);
		for (TreeViewer treeViewer : treeViewers)
			treeViewer.removeSelectionChangedListener(listener);
		super.dispose();
	}
	
	public void doSave(IProgressMonitor monitor) {
		isPageModified = false;
		if(editor.isDirty()){
			editor.doSave(monitor);
		}
		// The form's state is checked separately because its edits are not part of
		// super.isDirty().
		if(isoBuilder.hasChanged()){
			isoBuilder.saveInfo(monitor);
			// The form writes the files directly: the refresh lets the text page reload them.
			try {
				((IFileEditorInput)getEditorInput()).getFile().getParent().refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		// Fired after both saves so the workbench re-reads isDirty(), which is now false unless a
		// page editor stayed dirty.
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	public void doSaveAs() {
		// This local shadows the field; the text page performs the save-as, then its new input and
		// title are adopted by the whole editor.
		IEditorPart editor = getEditor(0);
		editor.doSaveAs();
		setPageText(0, editor.getTitle());
		setInput(editor.getEditorInput());
	}

	public void gotoMarker(IMarker marker) {
		setActivePage(0);
		IDE.gotoMarker(getEditor(0), marker);
	}

	public boolean isDirty() {
		if(isPageModified || super.isDirty()) return true;
		return false;
	}
	
	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
		// Checked before super.init because every later step casts the input to IFileEditorInput.
		if (!(editorInput instanceof IFileEditorInput))
			throw new PartInitException("Invalid Input: Must be IFileEditorInput");
		super.init(site, editorInput);
		workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow wbWindow = workbench.getActiveWorkbenchWindow();
		if(wbWindow != null){
			ISelectionService selService = wbWindow.getSelectionService();
			selService.addSelectionListener(selectionListener = new ISelectionListener() {
				@Override
				public void selectionChanged(final IWorkbenchPart part, ISelection selection) {
					if(part instanceof MultiPageEditor){
					}
				}
			});
			
			IWorkbenchPage wbPage = wbWindow.getActivePage();
			if(wbPage != null){
				// The Package Explorer's tree is hooked only if that view is already open when the
				// editor starts.
				IPackagesViewPart pvp = (IPackagesViewPart)wbPage.findView("org.eclipse.jdt.ui.PackageExplorer");
				if(pvp != null){
					initListener(pvp.getTreeViewer());
				}
			}
		}
		IFile file = ((IFileEditorInput)editorInput).getFile();
		fn = file.getLocation().toFile();
		iniDep = new IniFile(fn.getAbsolutePath());
		// Every ".isoe" in the absolute path becomes ".pkg", for example /w/p/a.isoe becomes
		// /w/p/a.pkg.
		String pkgName = fn.getAbsolutePath().replace(".isoe", ".pkg");
		File pf = new File(pkgName);
		// Only a missing file is created, so an existing file list is never overwritten.
		if(!pf.exists()){
			try {
			     BufferedWriter out = new BufferedWriter(new FileWriter(pkgName));
			     out.write(topFileSection);
			     out.close();
			} catch (IOException e) {
				e.printStackTrace();
				MessageDialog.openError(site.getShell(), "ISO Builder", "The file list could not be created:\n" + pkgName);
			}
		}
		iniPkg = new IniFile(pkgName);
		changes = new Changes();
		changes.addChangeListener(new ChangeListener() {
			public void changeEventOccurred(ChangeEvent evt) {
				// 1: page flagged as changed, 2: change flag cleared
				if (evt.type == 1) {
					// Reading the state before setting the flag makes PROP_DIRTY fire only on a
					// clean-to-dirty transition, so repeated type 1 events stay silent.
					boolean wasDirty = isDirty();
					isPageModified = true;
					if (!wasDirty) firePropertyChange(IEditorPart.PROP_DIRTY);
				}
				else if (evt.type == 2) {
					isPageModified = false;
					firePropertyChange(IEditorPart.PROP_DIRTY);
				}
			}
		});
	}
	
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
		// Runs on every switch in either direction, so the form always reloads from the IniFiles
		// and the file's folder.
		isoBuilder.initScreen(iniDep,iniPkg,fn.getParent());
	}

	@Override
	public void resourceChanged(final IResourceChangeEvent event) {
		// For PRE_CLOSE the event resource is the closing project; the close runs via asyncExec on
		// the display thread, since the event may arrive elsewhere.
		if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
					for (int i = 0; i < pages.length; i++) {
						// Only editors whose input belongs to the closing project are closed, with
						// true asking the page to save any pending changes first.
						if (((FileEditorInput)editor.getEditorInput()).getFile().getProject().equals(event.getResource())) {
							IEditorPart editorPart = pages[i].findEditor(editor.getEditorInput());
							pages[i].closeEditor(editorPart, true);
						}
					}
				}            
			});
		}
	}
	
	public void initListener(final TreeViewer treeViewer) {
		treeViewer.addSelectionChangedListener(listener);
	    treeViewers.add(treeViewer);

	    // Postpone the initial update.
	    treeViewer.getControl().getDisplay().asyncExec(new Runnable() {
	        public void run() {
	            ISelection selection = treeViewer.getSelection();
	            handleSelection(treeViewer.getContentProvider(), selection);
	          }
	    });
	}

	/**
	 * A single shared instance, so dispose can remove the very object that initListener added.
	 */
	private ISelectionChangedListener listener = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent evt) {
			handleSelection(evt.getSource(), evt.getSelection());
		}
	};

	protected void handleSelection(Object provider, ISelection selection) {
		ITreeContentProvider treeContent = null;
		// Accepts a content provider (from the initial deferred call) or the source TreeViewer
		// (from selection events) and resolves both to the tree content provider.
		if (provider instanceof ITreeContentProvider) {
			treeContent = (ITreeContentProvider) provider;
		} else if (provider instanceof TreeViewer) {
			TreeViewer treeViewer = (TreeViewer) provider;
			treeContent = (ITreeContentProvider)treeViewer.getContentProvider();
		}
	}
}
