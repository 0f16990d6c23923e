/*
 * Reads a process output stream on its own daemon thread, one line at a time, and sends recognised
 * lines to the console streams it is given. Error, Compiling and Linking lines go to cout, make
 * messages go to handleMakeError using the previous line, and Debug lines are shown only in debug
 * mode; every other line is dropped. setAllTextMode must be called before start for it to affect
 * the whole stream.
 */
package cyvanex.popup.actions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * This class is used to process stdout and stderr
 * from the external build program.
 */
public class StreamGobbler extends Thread {
	
	InputStream is = null;
	PrintStream cout = null;
	PrintStream cerr = null;
	PrintStream cbug = null;
	boolean debugMode = false;
	boolean allTextMode = false;
	
	/** 
	 * Constructor for StreamGobbler
	 * @param is			input stream
	 * @param cout			Console out
	 * @param cerr			Console err
	 * @param cbug			Extra console for debug
	 * @param debugMode		If true print out lines starting with "Debug: "
	 */
	StreamGobbler(InputStream is, PrintStream cout, PrintStream cerr, PrintStream cbug, boolean debugMode) {
		this.is = is;
		this.cout = cout;
		this.cerr = cerr;
		this.cbug = cbug;
		this.debugMode = debugMode;
		
		// A daemon thread does not keep the JVM alive if the process output is still open.
		this.setDaemon(true);
	}
	
	/**
	 * Process streams as seperate thread.
	 */
	@Override
	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			String lastLine = null;
			// readLine returns null once the process closes its output, which ends the thread.
			while ((line = br.readLine()) != null) {
				if (allTextMode == true)
					cbug.print("line: " + line + "\n");
				if (line.startsWith("Error:")) {
					cout.print(line + "\n");
				} else if (line.startsWith("Compiling: ")) {
					cout.print(line + "\n");
				} else if (line.startsWith("Linking: ")) {
					cout.print(line + "\n");
				} else if (line.startsWith("mingw32-make: ")) {
					// Report make errors
					handleMakeError(line, lastLine);
				}
				// Are we running in debug mode and line starts with Debug
				if (debugMode == true && line.startsWith("Debug: ")) {
					// Debug lines fall back to cout when no debug stream was given.
					if (cbug != null)
						cbug.print(line + "\n");
					else
						cout.print(line + "\n");
				}
				// Kept so handleMakeError can show the line printed just before a make message.
				lastLine = line;
				// Pauses 100 ms after every line, so 50 lines of output take at least five seconds
				// to pass through.
				Thread.sleep(100);
			}
			

		} catch (IOException ioe) {
			ioe.printStackTrace();  
		} catch (InterruptedException e) {
			// Abort build button
			e.printStackTrace();
		}
	}

	/**
	 * Handle the various incomming make warninings and errors.
	 * A missing target is reported as a missing file on the error console,
	 * otherwise the previous line and this line go to the main console.
	 * 
	 * @param line
	 * @param lastLine
	 */
	private void handleMakeError(String line, String lastLine) {
		int start = 0, end = 0;
		
		// e.g. mingw32-make: *** No rule to make target `file', needed by `all'.  Stop.
		if (line.contains("No rule to make target")) {
			// For a line ending "No rule to make target `foo.c', needed by `all'." the text
			// between the first backtick and the next apostrophe is foo.c, which prints Error:
			// File missing 'foo.c'.
			start = line.indexOf("`");
			if (start >= 0) {
				end = line.indexOf("'", start);
				if (end >=0 ) {
					cerr.print("Error: File missing '" + line.substring(start+1, end) + "'\n");
				}
			}
		} else {
			// Other make messages print the preceding line first, since it usually gives the
			// context.
			if (lastLine != null)
				cout.print(lastLine + "\n");
			cout.print(line + "\n");
		}
	}

	
	/**
	 * Turn on allTextMode for debugging.
	 * 
	 * @param flag - True all text to debug output forcefully.
	 */
	public void setAllTextMode(boolean flag) {
		this.allTextMode = flag;
	}
}
