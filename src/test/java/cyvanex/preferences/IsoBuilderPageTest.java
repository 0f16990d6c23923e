/*
 * Opens the ISO Builder preference page by its id and checks that its two text fields show the
 * stored tool path and the default maximum CD size. It then checks that a non-numeric size
 * disables the Apply and Close button, that valid values are saved when the button is pressed, and
 * finally restores both preferences.
 */
package cyvanex.preferences;

import static cyvanex.WorkbenchTests.find;
import static cyvanex.WorkbenchTests.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

import cyvanex.Activator;

class IsoBuilderPageTest {

	@Test
	void pageShowsAndStoresThePreferencesAndRefusesANonNumber() throws Exception {
		Preferences prefs = Activator.getDefault().getPluginPreferences();
		String isoePath = prefs.getString("isoePathPref");
		try {
			ui(() -> {
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, "cyvanex.preferences.IsoBuilderPage", null, null);
				// Without blocking, open() returns and the test can drive the dialog itself.
				dialog.setBlockOnOpen(false);
				dialog.open();
				IsoBuilderPage page = (IsoBuilderPage) dialog.getSelectedPage();
				List<Text> fields = find((Composite) page.getControl(), Text.class);
				assertEquals(prefs.getString("isoePathPref"), fields.get(0).getText());
				// The second field shows the size preference's default when the test starts.
				assertEquals("665600", fields.get(1).getText());
				Button ok = null;
				for (Button b : find(dialog.getShell(), Button.class))
					if ("Apply and Close".equals(b.getText()))
						ok = b;
				fields.get(1).setText("abc");
				// setText is followed by a KeyUp event so the page's key listener sees the new
				// text.
				fields.get(1).notifyListeners(SWT.KeyUp, new Event());
				assertFalse(page.isValid());
				assertFalse(ok.isEnabled());
				fields.get(0).setText("/opt/iso");
				fields.get(1).setText("700000");
				fields.get(1).notifyListeners(SWT.KeyUp, new Event());
				assertTrue(ok.isEnabled());
				// Firing Selection on the button stands in for a click and stores both fields.
				ok.notifyListeners(SWT.Selection, new Event());
				return null;
			});
			assertEquals("/opt/iso 700000", prefs.getString("isoePathPref") + " " + prefs.getString("isoeMaxCdRom"));
		} finally {
			prefs.setValue("isoePathPref", isoePath);
			// The size key is reset to its default rather than to a saved value.
			prefs.setToDefault("isoeMaxCdRom");
		}
	}
}
