/*
 * Handles the context menu action that builds an ISO image. selectionChanged and setActivePart
 * record the chosen file and the active part. run saves any dirty editors, creates and shows an
 * IsoBuilderConsole for a .isoe file, runs it as a forked, cancelable operation in the part's
 * workbench window, and then closes the console streams.
 */
package cyvanex.popup.actions;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;

/**
 * Contributed action for a container menu.
 * 
 *	@see org.eclipse.core.resources.IFile
 */
public class IsoBuilderPopupAction implements IObjectActionDelegate {

	IFile iFile = null;
	IWorkbenchPart wPart = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction,
	 *      org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// run uses this part to reach the page and the window, so run expects this call to have
		// happened first.
		this.wPart = targetPart;
	}

	/**
	 * Build the ISO image for the selected .isoe file.
	 */
	public void run(IAction action) {
		
		// Nothing happens unless selectionChanged has found a file.
		if (this.iFile == null)	{
			return;
		}

		// Are there any open editor files that need saving
		IEditorPart[] ded = this.wPart.getSite().getPage().getDirtyEditors();
		if (ded.length > 0) {
			// Passing true asks the user before saving, so the build can read the latest saved
			// .isoe contents.
			PlatformUI.getWorkbench().saveAllEditors(true);
		}

		// Any other file type is ignored without a message.
		if (this.iFile.getName().endsWith(".isoe") == true) {
			IsoBuilderConsole tc = new IsoBuilderConsole("ISO Builder console", null);
			tc.setFile(iFile);

			// Activate the tab message console associate with the action
			tc.activate();

			// Add and show the message console
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { tc });
			ConsolePlugin.getDefault().getConsoleManager().showConsoleView(tc);
			
			try {
                IWorkbenchWindow window= this.wPart.getSite().getWorkbenchWindow();
				// fork true runs the build off the UI thread, and cancelable true lets the monitor
				// report cancel. The call returns after the operation ends, so cleanup runs after
				// the build.
				window.run(true, true, tc);
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				// The console tells of a build that ended on an exception.
				tc.cerr.print("Error: " + e.getCause() + "\n");
			} catch (InterruptedException e) {
				// Operation was cancelled.
			}
			
			// Cleanup streams to console
			tc.cleanup();
		}
	}	

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		
		// Keeps the last IFile in the selection. Other objects are skipped, and if none is a file
		// the earlier value stays.
		Iterator<?> iter = ((IStructuredSelection) selection).iterator();

		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof IFile) {
				iFile = (IFile) obj;
			}
		}
	}
}
