/*
 * Callback interface that receives a ChangeEvent through changeEventOccurred.
 */
package cyvanex.editors;

import java.util.EventListener;

public interface ChangeListener extends EventListener {

	public void  changeEventOccurred (ChangeEvent ev);	
}
