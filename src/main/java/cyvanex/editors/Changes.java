package cyvanex.editors;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each change of the ISO Builder page to the listeners of the editor.
 */
public class Changes {
	private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	public void fireChange(ChangeEvent evt) {
		for (ChangeListener listener : listeners)
			listener.changeEventOccurred(evt);
	}
}
