/*
 * Shell that shows a help HTML page in an embedded browser above a Close button. open(Display,
 * htmlPage, anchor) builds the URL from the isoeHelpDir plug-in preference and blocks on the event
 * loop until the shell is disposed.
 */
package cyvanex.editors;

import com.swtdesigner.SWTResourceManager;

import cyvanex.Activator;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class HelpPanel extends Shell {
	private Browser browser;

	/**
	 * Create the shell.
	 * @param display
	 * @param style
	 */
	public HelpPanel(Display display, int style) {
		super(display, style);
		createContents();
	}
	
    /**
     * @wbp.parser.entryPoint
     */
	public void open(Display display, String htmlPage, String anchor) {
		// Preferences.getString returns an empty string when isoeHelpDir has neither a value nor a
		// default, which leaves the URL without a folder.
		Preferences eclPrefs = Activator.getDefault().getPluginPreferences();
		
		String tabbyHelp = eclPrefs.getString("isoeHelpDir");
		// Parts are joined with a backslash and an optional fragment. For example, folder help,
		// page a.html and anchor intro give help\a.html#intro, and a null anchor gives
		// help\a.html.
		if(anchor != null){
		  browser.setUrl(tabbyHelp + "\\" + htmlPage + "#" + anchor);			
		}
		else{
			browser.setUrl(tabbyHelp + "\\" + htmlPage);			
		}
		
		open();
		while (!isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the shell.
	 * @wbp.parser.entryPoint
	 */
	protected void createContents() {
		setText("Help");
		setSize(832, 547);
		setLayout(new FormLayout());
		setImage(SWTResourceManager.getImage(HelpPanel.class, "/iso_16.png"));
		
		Button closeButton = new Button(this, SWT.NONE);
		closeButton.addMouseListener(new MouseAdapter() {
			// Closes on mouse down rather than mouse up, unlike the buttons of the other dialogs.
			@Override
			public void mouseDown(MouseEvent e) {
				close();
			}
		});
		FormData fd_closeButton = new FormData();
		fd_closeButton.top = new FormAttachment(100, -28);
		fd_closeButton.bottom = new FormAttachment(100, -5);
		fd_closeButton.left = new FormAttachment(100, -70);
		fd_closeButton.right = new FormAttachment(100, -5);
		closeButton.setLayoutData(fd_closeButton);
		closeButton.setText("Close");
		
		browser = new Browser(this, SWT.NONE);
		FormData fd_browser = new FormData();
		// The browser fills the window with a 5 pixel margin and stops 5 pixels above the Close
		// button.
		fd_browser.bottom = new FormAttachment(closeButton, -5, SWT.TOP);
		fd_browser.right = new FormAttachment(100, -5);
		fd_browser.top = new FormAttachment(0, 5);
		fd_browser.left = new FormAttachment(0, 5);
		browser.setLayoutData(fd_browser);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
