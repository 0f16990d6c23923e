/*
 * Checks, inside the running workbench, that the plugin is started and contributes its parts: the
 * default editor for disk.isoe, the preference page and a popup action on .isoe files. It also
 * checks the preferences the plugin holds at start: the builder folder and its help folder are
 * stored, the marker file in the home folder is gone, and a value that is set again reaches the
 * persistent instance preferences.
 */
package cyvanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class PluginTest {

	@Test
	void pluginIsActiveWithItsEditorActionAndPage() {
		assertEquals(Bundle.ACTIVE, Platform.getBundle("cyvanex").getState());
		assertEquals("cyvanex.editors.MultiPageEditor",
				PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor("disk.isoe").getId());
		assertNotNull(PlatformUI.getWorkbench().getPreferenceManager().find("cyvanex.preferences.IsoBuilderPage"));
		String action = null;
		// The loop keeps the class of the first action of the last matching contribution; with no
		// match, action stays null and the assert below fails.
		for (IConfigurationElement c : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
			if ("*.isoe".equals(c.getAttribute("nameFilter")) && "org.eclipse.core.resources.IFile".equals(c.getAttribute("objectClass")))
				action = c.getChildren("action")[0].getAttribute("class");
		assertEquals("cyvanex.popup.actions.IsoBuilderPopupAction", action);
	}

	@Test
	void installMarkerGivesTheStoredFoldersAndIsDeleted() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Resolved against the working directory, so the run must start where stubs/isobuilder
		// lies.
		String dir = new File("stubs/isobuilder").getAbsolutePath();
		assertEquals(dir, store.getString("isoePathPref"));
		assertEquals(dir + File.separator + "help", store.getString("isoeHelpDir"));
		assertFalse(new File(System.getProperty("user.home"), "isoeinstall.dat").exists());
		// the page stores the unchanged directory; it stays stored, so the next sessions keep it
		store.setValue("isoePathPref", store.getString("isoePathPref"));
		assertEquals(dir, InstanceScope.INSTANCE.getNode("cyvanex").get("isoePathPref", null));
	}
}
