package cyvanex;

import cyvanex.editors.IniFile;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "cyvanex"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		String userHome = System.getProperty("user.home");
		File f = new File(userHome + File.separator + "isoeinstall.dat");
		IPreferenceStore pstore = getDefault().getPreferenceStore();
		
		// An install marker file supplies the install directory once, then is removed: the
		// folders are stored, not made the defaults, so a page that stores them unchanged
		// keeps them and the next sessions have them
		if(f.exists()){
			IniFile ini = new IniFile(f.getAbsolutePath());
			String insPath = ini.getSectionValueAsString("Install", "dir");
			pstore.putValue("isoePathPref", insPath);
			pstore.putValue("isoeHelpDir", insPath + File.separator + "help");
			f.delete();
		}
		if("".equals(pstore.getDefaultString("isoePathPref"))){
			pstore.setDefault("isoePathPref", "C:\\Program Files\\ISO Builder");
		}
		if("".equals(pstore.getDefaultString("isoeHelpDir"))){
			pstore.setDefault("isoeHelpDir", "C:\\Program Files\\ISO Builder\\help");
		}
		
		
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

}
