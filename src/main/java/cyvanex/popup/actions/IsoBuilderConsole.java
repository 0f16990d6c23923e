/*
 * Runs the ISO image build for one .isoe settings file as a cancelable workbench operation and
 * reports progress in its own console. The caller passes the file with setFile, and the workbench
 * then calls run with a progress monitor. run reads the settings and the matching .pkg file,
 * checks the size limit, prepares buildDir and its isodir folder, copies the listed files into
 * isodir, optionally writes Autorun.inf, and writes the mkisofs command line into mkiso.bat. That
 * batch file is run through cmd in buildDir, and a StreamGobbler filters its output; the ISO can
 * then be packed into a zip. The cout, cerr and cbug streams created in the constructor carry
 * every message, and cleanup closes them after the run.
 */
package cyvanex.popup.actions;

import cyvanex.Activator;
import cyvanex.editors.IniFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleInputStream;
import org.eclipse.ui.console.IOConsoleOutputStream;

/**
 * General console for actions which are not associated with a view part.
 * <p>
 * The IOConsole allows contents to be appended, and implements the
 * {@link IOConsoleOutputStream} which provides an output stream in which text
 * can be written and will appear in the console.
 * </p>
 * <p>
 * A console may be used in the Console view (<code>IConsoleView</code>), where
 * it will be shown in the 'Console' drop-down, or it can be used in custom
 * views.
 * </p>
 * 
 * @see org.eclipse.ui.part.MessagePage
 */
public class IsoBuilderConsole extends IOConsole implements IRunnableWithProgress {

	/**
	 * Exit status read through exitValue: 1 when the tool directory is missing, 2 with no
	 * buildDir, 3 or 4 when the build or ISO directory (or a folder in it) cannot be made; every
	 * other exit from run leaves it at 0.
	 */
	int errCode = 0;
	/**
	 * Must be set through setFile before run, because run reads its location with no check.
	 */
	IFile iFile = null;
	String pathName = null;
	
	/**
	 * Forward output to <code>cout</code> 
	 *		Forward print() to PrintStream. 
	 */
	PrintStream cout = null;

	/**
	 * Forward errors to <code>cerr</code> 
	 *		Forward err() to PrintStream. 
	 */
	PrintStream cerr = null;

	/**
	 * Forward debug output to <code>cbug</code>.
	 */
	PrintStream cbug = null;
	
	/** Console output colour */
	static final Color OUTPUT_COLOUR = new Color(null, 0, 0, 0);
	/** Console debug colour */
	static final Color DEBUG_COLOUR = new Color(null, 0, 0, 255);
	/** Console error colour */
	static final Color ERROR_COLOUR = new Color(null, 255, 0, 0);	
	/** Console input colour */
	static final Color INPUT_COLOUR = new Color(null, 0, 180, 180);
	
	/** ISO build program */
	private static String MKISOFSEXE = "mkisofs";
	
	// Buffer for file copy.
	static final int MAX_BUFFSIZE = 4096;

	/**
	 * Overrides the console title, so the view shows this fixed text rather than the name given to
	 * the constructor.
	 */
	public String getName() {
		return "Tabby Install console";	
	}
	
	/**
	 * Pass the file
	 * @param f file
	 */
	public void setFile(IFile f) {
		iFile = f;
	}

	/**
	 * Get exit status
	 * @return error code or 0 for no error
	 */
	public int exitValue() {
		return errCode;
	}
	
	/**
	 * Creates a new Tabby Install console.
	 *
	 * @param name the name of the new message console
	 * @param imageDescriptor image descriptor for the new message console, possibly <code>null</code>
	 */
	public IsoBuilderConsole(String name, ImageDescriptor imageDescriptor) {
		// Each output stream gets its own colour, so normal, debug and error text can be told
		// apart in the same console.
		super(name, imageDescriptor);
		
		// Get an instance of the input stream
		IOConsoleInputStream in = getInputStream();
		
		// Create new instances of output streams
		IOConsoleOutputStream ioOut = newOutputStream();
		IOConsoleOutputStream bugOut = newOutputStream();
		IOConsoleOutputStream ioErr = newOutputStream();
		
		// Set the colors
		in.setColor(INPUT_COLOUR);
		ioOut.setColor(OUTPUT_COLOUR);
		bugOut.setColor(DEBUG_COLOUR);
		ioErr.setColor(ERROR_COLOUR);
		
		// Redirect out and err print streams, change communications
		// to/from user.
		cout = new PrintStream(ioOut);
		cerr = new PrintStream(ioErr);
		cbug = new PrintStream(bugOut);
	}
	

	/* (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// Start the progress bar	
		monitor.beginTask("ISO Builder:", 0);
		
		// Verbose text
		this.print("----------");
		// Get the absolute path of this file
		File file = iFile.getLocation().toFile();
		// Everything below works from this absolute filesystem path of the workspace file.
		this.print("ISO Builder: " + file.getAbsolutePath());
		
		// Store our user preferences
		Preferences prefs = Activator.getDefault().getPluginPreferences();
	
		// Get the ISO Builder install path
		String isoePath = prefs.getString("isoePathPref");

		// Swap backslashes for forward slashes
		isoePath = isoePath.replaceAll("\\\\", "/");
		
		// The tool directory comes from the plugin preference with backslashes made forward, e.g.
		// C:\tools\iso becomes C:/tools/iso.
		File tabbyDir = new File(isoePath);
		
		if (! tabbyDir.exists()) {
			err("Error: ISO Builder not found at " + tabbyDir.getAbsolutePath());
			this.errCode = 1;
			monitor.done();
			return;
		}
		
		// Build settings are read from the CDImage and ZipFile sections of the .isoe file itself.
		IniFile iniDep = new IniFile(file.getAbsolutePath());
		// The package list sits beside the settings file with the extension swapped, e.g.
		// C:/proj/disk.isoe gives C:/proj/disk.pkg; String.replace changes every occurrence of
		// .isoe in the path.
		String pkgName = file.getAbsolutePath().replace(".isoe", ".pkg");

		IniFile iniPkg = new IniFile(pkgName);

		// Do the enable flags exist 
		if (iniDep.getSectionValueAsBoolean("CDImage", "createCdImage") == false) {
			print("Create ISO checkbox is not checked.");
			monitor.done();
			return;
		}

		// Is the image size greater than property size
		String value = iniDep.getSectionValueAsString("CDImage", "size");
		// Remove the commas for parseInt()
		value = value.replaceAll(",", "");
		// Commas are stripped first, so a size of 650,000 parses as 650000; a value that is still
		// not numeric throws NumberFormatException out of run.
		int cdromSize = Integer.parseInt(value);
		value = prefs.getString("isoeMaxCdRom");
		// The limit comes from the isoeMaxCdRom preference and is compared in the same kb unit as
		// size.
		int maxSize = Integer.parseInt(value);
		
		// Check if we have too much data
		if (cdromSize >= maxSize) {
			err("This is to much data for a normal CDROM.\n"
					+ "You have " + String.format("%,d", cdromSize) + " kb " 
					+ "defined and can only hold " + String.format("%,d", maxSize) + " kb");
			monitor.done();
			return;
		}
		
		// Get the build directory
		String buildDir = iniDep.getSectionValueAsString("CDImage", "buildDir");
		if (buildDir == null) {
			this.print("No build directory (buildDir) defined.");
			this.errCode = 2;
			monitor.done();
			return;
		}
		
		// Swap forward slashes for the platform's separator
		buildDir = buildDir.replace('/', File.separatorChar);

		// create build directory if it doesn't exist
		File buildPath = new File(buildDir);
		
		// mkdirs also creates any missing parent folders of buildDir.
		if (! buildPath.exists()) {
			print("Warning: " + buildPath.getAbsolutePath());
			print("Warning: Build directory does not exist, creating it.");
			if (! buildPath.mkdirs()) {
				err("Error: Can not create build directory.");
				this.errCode = 3;
				monitor.done();
				return;
			}
		}
		
		// Create iso build directory if it doesn't exist
		File isoDir = new File(buildDir + "/isodir");
		
		// isodir is emptied, subfolders included, so files from an earlier build do not end up in
		// the new image.
		if (isoDir.exists()) {
			
			// Clean up the iso directory by deleting all files in it.
			// Remove old files before creating new files
			File children[] = isoDir.listFiles();
			for (int i = 0; i < children.length; i++) {
			    delete(children[i]);
			}
		} else {
			if (! isoDir.mkdirs()) {
				err("Error: Can not create ISO directory.");
				this.errCode = 4;
				monitor.done();
				return;
			}
		}
		
		// Stays 0 unless the batch process fails to start or to end, or returns a non-zero code.
		int exitValue = 0;
		List<String> args = new LinkedList<String>();
		// Get the name of the iso and extension
		String isoName = iniDep.getSectionValueAsString("CDImage", "isoName");
		// Without an isoName the run ends without a message and errCode stays 0.
		if (isoName == null) {
			monitor.done();
			return;
		}

		// Append .iso if the name has no extension
		int dotIndex = isoName.lastIndexOf('.');
		// Only a name with no dot gets the suffix: disk becomes disk.iso, while disk.img and v1.2
		// stay unchanged.
		if (dotIndex < 0) {
			isoName = isoName + ".iso";
		}
		print("Creating: " + isoName);

		// With isoePath C:/tools/iso this yields C:/tools/iso\cdrtools\mkisofs, and the next step
		// turns it into C:/tools/iso/cdrtools/mkisofs.
		String mkisofs = isoePath + "\\cdrtools\\" + MKISOFSEXE;
		
		// ProcessBulder facility need forward slashes.
		mkisofs = mkisofs.replaceAll("\\\\", "/");
		
		// Program to execute
		args.add(batchArg(mkisofs));

		// CD-ROM Label
		value = iniDep.getSectionValueAsString("CDImage", "isoImageLabel");
		// Every free-text value goes through batchArg, so spaces, quotes and percent signs survive
		// as a single argument once written to mkiso.bat.
		if (value != null) {
			args.add("-A");
			args.add(batchArg(value));
		}
		
		// output file
		args.add("-o");
		// The output name is relative, so the image is created in buildDir, which becomes the
		// process working directory.
		args.add(batchArg(isoName));
	
		// use Joliet file names
		boolean flag = iniDep.getSectionValueAsBoolean("CDImage", "julietDir");
		if (flag == true) {
			args.add("-J");
		}

		// allow sharing of . files in DOS filenames.
		flag =iniDep.getSectionValueAsBoolean("CDImage", "startingPeriod");
		if (flag == true) {
			args.add("-allow-leading-dots");
		}
		
		// publisher ID
		value = iniDep.getSectionValueAsString("CDImage", "publisherId");
		if (value != null) {
			args.add("-publisher");
			args.add(batchArg(value));
		}

		// preparer ID
		value = iniDep.getSectionValueAsString("CDImage", "preparerId");
		if (value != null) {
			args.add("-p");
			args.add(batchArg(value));
		}
		
		// Set all desired files to UID = 0
		flag =iniDep.getSectionValueAsBoolean("CDImage", "zeroUid");
		if (flag == true) {
			args.add("-r");
		}
		
		// generate TRANS.TBL
		flag =iniDep.getSectionValueAsBoolean("CDImage", "transTbl");
		if (flag == true) {
			args.add("-T");
		}
		
		// Add additional commands if they are present
		value = iniDep.getSectionValueAsString("CDImage", "extraCmds");
		if (value != null && value.length() > 0) {
			// Entries are split on commas, so a value cannot itself contain a comma. Example: -V
			// "My Disk", -quiet, extra gives "-V" "My Disk" "-quiet" "extra".
			String[] entries = value.split(",");
			for (int i = 0; i < entries.length; i++) {
				String arg = entries[i].trim();
				// An empty entry, as after a trailing comma, adds nothing.
				if (arg.length() == 0)
					continue;

				// Is there a space in the command line 
				char cmd0 = arg.charAt(0);
				// For an option, the text after the first space is taken as its single value, with
				// any surrounding quotes removed before it is quoted again.
				if (cmd0 == '-') {
					int spaceIndex = arg.indexOf(' ');
					if (spaceIndex == -1) {
						args.add(batchArg(arg));
					} else {
						args.add(batchArg(arg.substring(0, spaceIndex)));
						args.add(batchArg(unquote(arg.substring(spaceIndex).trim())));
					}
				} else {
					// Each entry is passed as one quoted argument
					args.add(batchArg(unquote(arg)));
				}
			}
		}
		
		// Source directory to the files to pack into the iso file
		args.add(batchArg(isoDir.getAbsolutePath().replaceAll("\\\\", "/")));
						
		// Copy files from the package file to the iso directory
		// Create the necessary subdirectories if they don't exist
		File from = null, to = null;
		// Each .pkg section names a target folder under isodir, each key a file name, and each
		// value has its source folder in its second comma field. Example: section docs/en, key
		// readme.txt, value x,C:/src/docs copies C:/src/docs/readme.txt to
		// isodir\docs\en\readme.txt.
		Object[] secs = iniPkg.getSectionNames();
		for (int i = 0; i < secs.length; i++) {

			// Has the abort button been clicked
			if (monitor.isCanceled())
				break;

			// Cancellation is checked once per section, so a cancel while a section is copying
			// takes effect only after that section has finished.
			Object[] keys = iniPkg.getSectionKeys(secs[i]);

			// Iterate through section key files
			for (int k = 0; k < keys.length; k++) {

				// Swap forward slashes for the platform's separator
				String sec = ((String) secs[i]).replace('/', File.separatorChar);
				// The tree's root section holds the files at the root of the CD.
				if (sec.equals("CD Root"))
					sec = "";
				value = iniPkg.getSectionValueAsString(secs[i], keys[k], true);
				// fields[1] is read below, so each value needs at least two comma-separated
				// fields; an optional third one is the file's real name on disk.
				String[] fields = value.split(",");

				from = new File(fields[1] + File.separator + (fields.length > 2 ? fields[2] : (String) keys[k]));
				File mk = new File(isoDir + File.separator + sec);
				if (! mk.exists()) {
					if (!mk.mkdirs()) {
						err("Error: Can not create " + mk.getAbsolutePath());
						this.errCode = 4;
						monitor.done();
						return;						
					}
				}

				// If dest file already exists, delete it first
				to = new File(isoDir + File.separator + sec + File.separator + keys[k]);
				// Existing targets are deleted before copying, so a file that appears twice in the
				// package keeps the last copy.
				if (to.exists())
					to.delete();

				print("+ " + sec + File.separator + keys[k]);
				// copyFile returns true on failure, so this branch handles a copy that failed.
				if (copyFile(from, to)) {
						err("Copy failed for file " + from.getAbsolutePath());
						monitor.done();
						return;
				}
			}
		}
		
		// Has the abort button been clicked
		if (monitor.isCanceled()) {
			// Reached after the section loop breaks on cancel, before any image is built.
			this.print("User Aborted.");
			monitor.done();
			return;
		}
		
		// Create the autorun.inf if it is required
		flag = iniDep.getSectionValueAsBoolean("CDImage", "autoRun");
		// Autorun.inf is written into isodir, so it ends up at the root of the image.
		if (flag == true) {
			print("Creating Autorun.inf file.");
			try {
				BufferedWriter out = new BufferedWriter(new FileWriter(isoDir + File.separator + "Autorun.inf"));
				
				out.write("[autorun]\r\n");
				
				// Main structure
				// Executable Name
				String exeName = iniDep.getSectionValueAsString("CDImage", "exeName");
				if (exeName != null && exeName.length() > 0) {
					// The cmd setting is the key written before the equals sign, e.g. cmd open
					// with exeName setup.exe writes open=setup.exe; with no cmd, open, the form's
					// first choice, is written.
					value = iniDep.getSectionValueAsString("CDImage", "cmd");
					if (value == null)
						value = "open";
					value += "=";
					value += exeName;
					out.write(value + "\r\n");
				}
				
				// Main structure
				// Label name
				value = iniDep.getSectionValueAsString("CDImage", "cdIcon");
				if (value != null && value.length() > 0) {
					// A missing index defaults to 0, e.g. cdIcon app.ico writes icon=app.ico,0. A
					// label is written only when an icon is set.
					String idx = iniDep.getSectionValueAsString("CDImage", "iconIndex");
					if (idx == null)
						idx = "0";
					
					// Icon File
					if (value != null) {
						out.write("icon=" + value + "," + idx + "\r\n");
					}

					// label
					value = iniDep.getSectionValueAsString("CDImage", "cdLabel");
					if (value != null) {
						out.write("label=" + value + "\r\n");
					}
				}

				// Additonal option values
				value = iniDep.getSectionValueAsString("CDImage", "additional");
				if (value != null && value.length() > 0) {
					// A literal backslash-n typed in the setting becomes a CRLF line break, so
					// a=1\nb=2 writes two lines.
					out.write(value.replace("\\n", "\r\n") + "\r\n");
				}
				
				out.close();
			} catch (IOException ioe) {
				err("Error: Can not write Autorun.inf in " + isoDir.getAbsolutePath());
				monitor.done();
				return;
			}
		}

		// Building a console command
		String[] argArray = new String[3];

		// Write args into a batch file.  This takes care of having spaces in the strings
		File batchFile = new File(buildDir + File.separator + "mkiso.bat");
		try {
			// Arguments are joined with single spaces into one command line; they were quoted one
			// by one above, so embedded spaces do not split them.
			BufferedWriter out = new BufferedWriter(new FileWriter(batchFile));
			for (int i = 0; i < args.size(); i++) {
				out.write(args.get(i));
				if (i+1 < args.size())
					out.write(" ");
			}
				
			out.write("\n");
			out.close();
		} catch (IOException ioe) {
			err("Error: Can not write " + batchFile.getAbsolutePath());
			monitor.done();
			return;
		}

		// cmd /C runs mkiso.bat and then exits; the relative name resolves because the working
		// directory is buildDir.
		argArray[0] = "cmd";
		argArray[1] = "/C";
		argArray[2] = "mkiso.bat";
		
		print("Building ISO image.");
		
		Process process = null;
		try {
			ProcessBuilder pb = new ProcessBuilder();
			
			pb.command(argArray);
			pb.directory(new File(buildDir));
			
			// Set up the environment variables
			Map<String, String> environment = pb.environment();
			// PATH is replaced, not extended. It holds the current directory and the tool folder,
			// e.g. .;C:/tools/iso\cdrtools\;.
			environment.put("PATH", ".;" + isoePath + "\\cdrtools\\;");
			
			// Merging stderr into stdout lets one reader thread take all of the tool's output.
			pb.redirectErrorStream(true);
			
			// The gobbler gets debugMode false and forwards only lines with the prefixes it
			// recognises. It is a daemon thread and is not joined, so its output may still arrive
			// after waitFor returns.
			process = pb.start();

			// Create out and err stream gobblers			
			StreamGobbler inGobbler = new StreamGobbler(process.getInputStream(), cout, cerr, cbug, false);
			
			// kick off stream threads
			inGobbler.start();
			// Wait for the build to exit
			exitValue = process.waitFor();
			if (exitValue != 0) {
				err("Error number: " + exitValue);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			exitValue = -1;
		} catch (InterruptedException e) {
			// Abort button has been pressed
			e.printStackTrace();
			process.destroy();
			exitValue = -1;
		}

		// Make sure iso actual done anything
		if (exitValue != 0) {
			// A failed build ends here, before the zip step, and errCode is not changed.
			this.print("ISO Builder: Failed" );					
			monitor.done();
			return;
		}
		this.print("ISO Builder: Done" );
		
		// ************************** ISO image completed ***************
		// *************** Build the zip file if selected *************** 
		
		// Zip file components
		print("Building ZipFile.");
		
		// Holds the names passed to createZipArchive together with buildDir; here only the ISO
		// file name.
		List<String> isoList = new ArrayList<String>();
		
		// Build the zip file now
		if (exitValue == 0) {
			if (iniDep.getSectionValueAsBoolean("ZipFile", "createZipFile")) {
				isoList.clear();
				isoList.add(isoName);
				
				String zipName = iniDep.getSectionValueAsString("ZipFile", "zipName");
				// A missing or empty zipName falls back to deploy.zip.
				if (zipName == null || zipName.length() <= 0) {
					zipName = "deploy.zip";
				}
				
				CreateDeployZipFile cdjf = new CreateDeployZipFile(cout, cerr);
				// A true result is treated as failure, the same convention copyFile uses.
				if (cdjf.createZipArchive(buildDir, zipName, isoList)) {
					exitValue = 1;
					print("Build of ZipFile failed.");
					monitor.done();
					return;
				}
			}
		}
		
		// Write the remaining errors/output
		print("Create of ZipFile done.");
		
		System.gc();
		Thread.sleep(100);
		
		if (exitValue == 13) {
			err("Unable to open ISO file, may already be opened by another program.");
		}

		monitor.done();
	}
	
	/**
	 * Cleanup by closing streams.
	 */
	public void cleanup() {
		// Called by the popup action after the operation returns; cbug is not closed here.
		cout.close();
		cerr.close();
	}
	
	/**
	 * Private method to output text to the console.
	 * @param msg message to print
	 */
	private void print(String msg) {
		cout.print(msg + "\n");
	}

	/**
	 * Quote a value as a single argument on a batch file command line.
	 * @param value argument text
	 * @return quoted argument
	 */
	private static String batchArg(String value) {
		// Wraps the value in double quotes, doubles embedded quotes and doubles percent signs so
		// cmd does not expand them as variables: 50% "off" becomes "50%% ""off""".
		return "\"" + value.replace("%", "%%").replace("\"", "\"\"") + "\"";
	}

	/**
	 * Remove surrounding double quotes from a value, if present.
	 * @param value argument text
	 * @return value without surrounding quotes
	 */
	private static String unquote(String value) {
		// Only a matching pair is removed: "My Disk" becomes My Disk, while a lone " is returned
		// unchanged because of the length check.
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			return value.substring(1, value.length() - 1);
		return value;
	}

	/**
	 * Private method to output error to the console.
	 * @param msg message to print
	 */
	private void err(String msg) {
		cerr.print(msg + "\n");
	}

	/**
	 * Delete a file, or a folder with all that it holds.
	 * @param f file or folder
	 */
	private static void delete(File f) {
		File children[] = f.listFiles();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				delete(children[i]);
		f.delete();
	}

	/**
	 * Copy a file.
	 * 
	 * @param in		source file
	 * @param out		target file
	 * @return			false = no error, true = error occured
	 */
	private boolean copyFile(File in, File out) {   
		// Returns false on success and true on failure, after printing the stack trace.
		try (FileInputStream fis = new FileInputStream(in); FileOutputStream fos = new FileOutputStream(out)) {

			int i = 0;			
			byte[] buf = new byte[MAX_BUFFSIZE];
					
			// read returns the number of bytes filled and -1 at end of file, so only i bytes are
			// written each time. A 10000-byte file goes through in chunks of 4096, 4096 and 1808.
			while ( (i = fis.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}

			return false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
	}
}
