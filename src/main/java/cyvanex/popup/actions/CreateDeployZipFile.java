package cyvanex.popup.actions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CreateDeployZipFile {
	PrintStream cout = null;
	PrintStream cerr = null;
	public static int BUFFER_SIZE = 10240;

	/**
	 * Constructor
	 */
	public CreateDeployZipFile(PrintStream cout, PrintStream cerr){
		this.cout = cout;
		this.cerr = cerr;
	}

	/**
	 * Create a zip archive of the files in the fList in the buildDir.
	 * @return true if there's an error. false if it completed normal.
	 */
	public boolean createZipArchive(String buildDir,String archiveFile,List<String> fList){
		boolean flag = false;
		File aFile = new File(buildDir + File.separator + archiveFile);
		print("Creating " + archiveFile + " from: ");
		for(int i=0;i<fList.size();i++){
			print("    " + fList.get(i));
		}
		// Open archive file
		try (FileOutputStream stream = new FileOutputStream(aFile); ZipOutputStream out = new ZipOutputStream(stream)) {
			byte[] buffer = new byte[BUFFER_SIZE];
			for (int i = 0; i < fList.size(); i++) {
				File tobeZipped = new File(buildDir + File.separator + fList.get(i));
				if(tobeZipped == null || !tobeZipped.exists() || tobeZipped.isDirectory()){
					err("Error: Missing file " + tobeZipped.getAbsolutePath());
					flag = true;
					continue;
				}
				ZipEntry zipAdd = new ZipEntry(tobeZipped.getName());
				zipAdd.setTime(tobeZipped.lastModified());
				out.putNextEntry(zipAdd);

				// Read file and write to archive
				try (FileInputStream in = new FileInputStream(tobeZipped)) {
					while (true) {
						int nRead = in.read(buffer, 0, buffer.length);
						if (nRead <= 0)
							break;
						out.write(buffer, 0, nRead);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			flag = true;
		}
		return flag;
	}

	/**
	 * Write message to cout
	 */
	private void print(String msg){
		cout.print(msg + "\n");
	}

	/**
	 * Write message to cerr
	 */
	private void err(String msg){
		cerr.print(msg + "\n");
	}
}
