/*
 * Event whose source must be a non-null Integer; its value is copied into type, and any other
 * source makes the cast throw.
 */
package cyvanex.editors;

import java.util.EventObject;

public class ChangeEvent extends EventObject {

	public int type = 0;

	private static final long serialVersionUID = 1L;

	public ChangeEvent(Object source) {
		super(source);
		type = (Integer) source;		
	}

}
