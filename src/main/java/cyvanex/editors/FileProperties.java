/*
 * Read-only shell that shows one file's installed name, real name, size in kilobytes, install path
 * and source path. Callers fill the fields with initFields, which parses a comma-separated entry
 * taken from a ValuePairMap. They then call open(Display), which blocks on the event loop until
 * Close disposes the shell. The five text fields are built in createContents, and only initFields
 * writes them.
 */
package cyvanex.editors;

import com.swtdesigner.SWTResourceManager;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FileProperties extends Shell {
	/**
	 * Read-only fields that are created in createContents and filled by initFields, so initFields
	 * must run after construction.
	 */
	private Text fromPath;
	private Text installedPath;
	private Text fileSize;
	private Text realName;
	private Text installedName;
	/**
	 * Create the shell.
	 * @param display
	 * @param style
	 */
	public FileProperties(Display display, int style) {
		super(display, style);
		createContents();
		// The layout is assigned after the widgets are built; the FormData set in createContents
		// is only read when the shell lays itself out, so this order still works.
		setLayout(new FormLayout());
	}

	/**
	 * @wbp.parser.entryPoint
	 */
    public void open(Display display)
	{
		// Blocks until the shell is disposed, so initFields must be called before this.
		this.open();
		
		while (!this.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("File Properties");
		setSize(425, 211);
		
		Label installedNameLabel = new Label(this, SWT.NONE);
		installedNameLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		FormData fd_installedNameLabel = new FormData();
		fd_installedNameLabel.top = new FormAttachment(0, 5);
		fd_installedNameLabel.left = new FormAttachment(0, 5);
		installedNameLabel.setLayoutData(fd_installedNameLabel);
		installedNameLabel.setText("Installed Name:");
		
		installedName = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		installedName.setFont(SWTResourceManager.getFont("", 11, SWT.NORMAL));
		FormData fd_installedName = new FormData();
		fd_installedName.right = new FormAttachment(100, -5);
		fd_installedName.top = new FormAttachment(installedNameLabel, 0, SWT.TOP);
		fd_installedName.left = new FormAttachment(0, 110);
		installedName.setLayoutData(fd_installedName);
		
		Label realNameLabel = new Label(this, SWT.NONE);
		realNameLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		FormData fd_realNameLabel = new FormData();
		fd_realNameLabel.top = new FormAttachment(installedName, 5, SWT.BOTTOM);
		fd_realNameLabel.left = new FormAttachment(installedNameLabel, 0, SWT.LEFT);
		realNameLabel.setLayoutData(fd_realNameLabel);
		realNameLabel.setText("Real Name:");
		
		realName = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		realName.setFont(SWTResourceManager.getFont("", 11, SWT.NORMAL));
		FormData fd_realName = new FormData();
		fd_realName.right = new FormAttachment(100, -5);
		fd_realName.top = new FormAttachment(installedName, 5, SWT.BOTTOM);
		fd_realName.left = new FormAttachment(installedName, 0, SWT.LEFT);
		realName.setLayoutData(fd_realName);
		
		Label fileSizekbLabel = new Label(this, SWT.NONE);
		fileSizekbLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		FormData fd_fileSizekbLabel = new FormData();
		fd_fileSizekbLabel.top = new FormAttachment(realName, 5, SWT.BOTTOM);
		fd_fileSizekbLabel.left = new FormAttachment(realNameLabel, 0, SWT.LEFT);
		fileSizekbLabel.setLayoutData(fd_fileSizekbLabel);
		fileSizekbLabel.setText("File Size:");
		
		fileSize = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		fileSize.setFont(SWTResourceManager.getFont("", 11, SWT.NORMAL));
		FormData fd_fileSize = new FormData();
		// The size field ends at a fixed 260 pixels so the kBytes label fits to its right.
		fd_fileSize.right = new FormAttachment(0, 260);
		fd_fileSize.top = new FormAttachment(realName, 5, SWT.BOTTOM);
		fd_fileSize.left = new FormAttachment(realName, 0, SWT.LEFT);
		fileSize.setLayoutData(fd_fileSize);
		
		Label kbytesLabel = new Label(this, SWT.NONE);
		FormData fd_kbytesLabel = new FormData();
		fd_kbytesLabel.top = new FormAttachment(fileSize, 0, SWT.TOP);
		fd_kbytesLabel.left = new FormAttachment(fileSize, 5, SWT.RIGHT);
		kbytesLabel.setLayoutData(fd_kbytesLabel);
		kbytesLabel.setText("kBytes");
		
		Label installedPathLabel = new Label(this, SWT.NONE);
		installedPathLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		FormData fd_installedPathLabel = new FormData();
		fd_installedPathLabel.top = new FormAttachment(fileSize, 5, SWT.BOTTOM);
		fd_installedPathLabel.left = new FormAttachment(fileSizekbLabel, 0, SWT.LEFT);
		installedPathLabel.setLayoutData(fd_installedPathLabel);
		installedPathLabel.setText("Installed Path:");
		
		installedPath = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		installedPath.setFont(SWTResourceManager.getFont("", 11, SWT.NORMAL));
		FormData fd_installedPath = new FormData();
		fd_installedPath.right = new FormAttachment(realName, 0, SWT.RIGHT);
		fd_installedPath.top = new FormAttachment(fileSize, 5, SWT.BOTTOM);
		fd_installedPath.left = new FormAttachment(fileSize, 0, SWT.LEFT);
		installedPath.setLayoutData(fd_installedPath);
		
		Label fromPathLabel = new Label(this, SWT.NONE);
		fromPathLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		FormData fd_fromPathLabel = new FormData();
		fd_fromPathLabel.top = new FormAttachment(installedPath, 5, SWT.BOTTOM);
		fd_fromPathLabel.left = new FormAttachment(installedPathLabel, 0, SWT.LEFT);
		fromPathLabel.setLayoutData(fd_fromPathLabel);
		fromPathLabel.setText("From Path:");
		
		fromPath = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		fromPath.setFont(SWTResourceManager.getFont("", 11, SWT.NORMAL));
		FormData fd_fromPath = new FormData();
		fd_fromPath.right = new FormAttachment(100, -5);
		fd_fromPath.top = new FormAttachment(installedPath, 5, SWT.BOTTOM);
		fd_fromPath.left = new FormAttachment(installedPath, 0, SWT.LEFT);
		fromPath.setLayoutData(fd_fromPath);
		
		Button closeButton = new Button(this, SWT.NONE);
		closeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		FormData fd_closeButton = new FormData();
		fd_closeButton.top = new FormAttachment(100, -28);
		fd_closeButton.bottom = new FormAttachment(100, -5);
		// The Close button is 65 pixels wide, right-aligned with the From Path field and pinned to
		// the bottom edge.
		fd_closeButton.left = new FormAttachment(fromPath, -65, SWT.RIGHT);
		fd_closeButton.right = new FormAttachment(fromPath, 0, SWT.RIGHT);
		closeButton.setLayoutData(fd_closeButton);
		closeButton.setText("Close");

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}


	/**
	 * Fills every field from vpm's entry for name. That value must have at least two
	 * comma-separated parts: the second is the source folder, an optional third is the real file
	 * name, and the first is not read here. iPath is shown as given. Example: for name inst.dll,
	 * value a,C:\src,real.dll reads C:\src\real.dll and shows real.dll highlighted, while value
	 * a,C:\src reads C:\src\inst.dll and shows inst.dll as the real name.
	 */
	public void initFields(ValuePairMap vpm, String name, String iPath) {
        String value = vpm.get(name);
        // String.split drops trailing empty strings, so a value like a,C:\src, yields two parts
        // and is treated as having no real name.
        final String[] parts = value.split(",");
        
		// A third part, when present, is the file's real name on disk
		File file = null;
		if(parts.length == 2)
			file = new File(parts[1] + File.separatorChar + name);
		else
            file = new File(parts[1] + File.separatorChar + parts[2]);
        
        fromPath.setText(parts[1]);
        installedPath.setText(iPath);
		// File.length gives 0 for a missing file, so a wrong path shows size 0 rather than
		// failing.
		long size = file.length();
		// Integer division truncates, so any file smaller than one KBYTE shows as 0.
		size = size / IsoBuilder.KBYTE;
		// The %,d pattern adds the default locale's grouping separators; for example, 12345
		// becomes 12,345 where commas are used.
		fileSize.setText( String.format("%,d", size) );

		if(parts.length > 2){
			realName.setText(parts[2]);
			// The pale yellow background marks that a separate real name was given in the entry.
			realName.setBackground(SWTResourceManager.getColor(255, 255, 185));			
		}
		else
			realName.setText(name);
		
        installedName.setText(name);
	}

}
