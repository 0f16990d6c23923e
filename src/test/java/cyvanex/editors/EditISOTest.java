/*
 * Drives the EditISO dialog on a preset path: a timer fills its text field and presses a button or
 * Enter, and the test checks what open returns in each case.
 */
package cyvanex.editors;

import static cyvanex.WorkbenchTests.find;
import static cyvanex.WorkbenchTests.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class EditISOTest {

	/** Opens the dialog on a path, types the text, then presses the button or Enter. */
	static String edit(String typed, String press) throws Exception {
		return ui(() -> {
			Display d = Display.getCurrent();
			EditISO dialog = new EditISO(d, SWT.DIALOG_TRIM);
			dialog.setDeploy("C:\\old.dll");
			// open blocks in its own event loop, so this timer, set before it, is what enters the
			// input while the dialog is up.
			d.timerExec(500, () -> {
				Text text = find(dialog, Text.class).get(0);
				text.setText(typed);
				Event e = new Event();
				e.keyCode = 13;
				// A null press means Enter in the text field; otherwise the event goes as MouseUp
				// to the button whose label matches.
				if (press == null)
					text.notifyListeners(SWT.KeyDown, e);
				else
					for (Button b : find(dialog, Button.class))
						if (!b.isDisposed() && b.getText().equals(press))
							b.notifyListeners(SWT.MouseUp, e);
			});
			return dialog.open(d);
		});
	}

	@Test
	void givesTheTypedPathOnSaveOrEnterAndNullOnCancelOrEmpty() throws Exception {
		assertEquals("/lib/a.dll", edit("/lib/a.dll", "Save"));
		assertEquals("/lib/b.dll", edit("/lib/b.dll", null));
		assertNull(edit("/lib/c.dll", "Cancel"));
		assertNull(edit("", "Save"));
	}
}
