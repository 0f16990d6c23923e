/*
 * Shell that lets the user type or browse for a DLL deploy file path and hands it back.
 * open(Display) shows the shell, runs the event loop until the shell is disposed, then returns
 * dll. Save and Enter copy the text into dll only when it is non-empty, then close. Cancel closes
 * without touching dll. setDeploy fills in the text beforehand, and the arrow button opens a file
 * dialog that writes the chosen file back into the text.
 */
package cyvanex.editors;

import com.swtdesigner.SWTResourceManager;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EditISO extends Shell {

	/**
	 * Result returned by open. It stays null unless Save or Enter is used with non-empty text, so
	 * Cancel, closing the window or an empty field all give null.
	 */
	private String dll = null;
	private Text deployText;
	/**
	 * Create the shell.
	 * @param display
	 * @param style
	 */
	public EditISO(Display display, int style) {
		super(display, style);
		createContents();
		setImage(SWTResourceManager.getImage(EditISO.class, "/iso_16.png"));
	}

	/**
	 * Blocks the caller by running the display's event loop until the shell is disposed, which
	 * close() from a button or Enter triggers; call setDeploy before this.
	 */
	public String open(Display display)
	{
		this.open();
		while (!this.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		return dll;
	}
	
	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("Edit Deploy");
		setSize(319, 120);
		setLayout(new FormLayout());
        
		Label packageNameLabel = new Label(this, SWT.NONE);
		FormData fd_packageNameLabel = new FormData();
		fd_packageNameLabel.top = new FormAttachment(0, 5);
		fd_packageNameLabel.left = new FormAttachment(0, 5);
		packageNameLabel.setLayoutData(fd_packageNameLabel);
		packageNameLabel.setText("Deploy File:");
        
		deployText = new Text(this, SWT.BORDER);
		deployText.addKeyListener(new KeyAdapter(){
            @Override
			public void keyPressed(KeyEvent e) {
				// Enter acts like Save: an empty field leaves dll as it was, but the shell closes
				// either way.
				if(e.keyCode == SWT.CR){
					if(deployText.getText().length() > 0)
						dll = deployText.getText();
					close();
				}				
			}
		});
		FormData fd_deployText = new FormData();
		fd_deployText.top = new FormAttachment(packageNameLabel, 5, SWT.BOTTOM);
		fd_deployText.left = new FormAttachment(packageNameLabel, 0, SWT.LEFT);
		deployText.setLayoutData(fd_deployText);
        
		Button saveButton = new Button(this, SWT.NONE);
		saveButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if(deployText.getText().length() > 0)
					dll = deployText.getText();
				close();
			}
		});
		FormData fd_saveButton = new FormData();
		fd_saveButton.right = new FormAttachment(0, 74);
		fd_saveButton.top = new FormAttachment(100, -28);
		fd_saveButton.bottom = new FormAttachment(100, -5);
		fd_saveButton.left = new FormAttachment(0, 5);
		saveButton.setLayoutData(fd_saveButton);
		saveButton.setText("Save");
        
		Button cancelButton = new Button(this, SWT.NONE);
		cancelButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		FormData fd_cancelButton = new FormData();
		fd_cancelButton.top = new FormAttachment(saveButton, -23, SWT.BOTTOM);
		fd_cancelButton.bottom = new FormAttachment(saveButton, 0, SWT.BOTTOM);
		fd_cancelButton.left = new FormAttachment(100, -74);
		fd_cancelButton.right = new FormAttachment(100, -5);
		cancelButton.setLayoutData(fd_cancelButton);
		cancelButton.setText("Cancel");
		
		Button button = new Button(this, SWT.ARROW);
		// Set here rather than with the other text attachments because the text's right edge hangs
		// off the arrow button, which only exists from this point.
		fd_deployText.right = new FormAttachment(button, -5, SWT.LEFT);
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				FileDialog dialog = new FileDialog (getShell (), SWT.OPEN);
				dialog.setFilterNames (new String [] {"DLL Files", "All Files (*.*)"});
				dialog.setFilterExtensions (new String [] {"*.dll", "*.*"});
				String v = deployText.getText();
				
				// Starts the dialog in the folder of the typed path, resolved against the working
				// directory. For example, C:\x\a.dll opens in C:\x, while a root with no parent or
				// an empty field falls back to c:\.
				if(v != null && v.length() > 0){
					File f = new File(v);
					File parent = f.getAbsoluteFile().getParentFile();
					dialog.setFilterPath(parent != null ? parent.getAbsolutePath() : "c:\\");
				}
				else
					dialog.setFilterPath("c:\\");   
				
				String file = dialog.open();
				// Null means the dialog was cancelled, so the text keeps its value.
				if (file != null) {
					File f = new File(file);
					deployText.setText(f.getAbsolutePath());
				}
					
			}
		});
		FormData fd_button = new FormData();
		// The arrow button is 17 pixels wide, its right edge lines up with Cancel's right edge,
		// and its top lines up with the text's top.
		fd_button.left = new FormAttachment(cancelButton, -17, SWT.RIGHT);
		fd_button.right = new FormAttachment(cancelButton, 0, SWT.RIGHT);
		fd_button.top = new FormAttachment(deployText, 0, SWT.TOP);
		button.setLayoutData(fd_button);
		button.setText("button");
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void setDeploy(String path){
		deployText.setText(path);
	}
}
