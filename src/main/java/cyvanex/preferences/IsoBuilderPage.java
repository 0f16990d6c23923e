package cyvanex.preferences;

import cyvanex.Activator;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class IsoBuilderPage extends FieldEditorPreferencePage 
	implements IWorkbenchPreferencePage {

	// Constructor: attach the plugin's preference store and the page image.
	public IsoBuilderPage() {
		super(GRID);
	    setPreferenceStore(Activator.getDefault().getPreferenceStore());
	    setImageDescriptor(ImageDescriptor.createFromFile(IsoBuilderPage.class, "iso_32.png"));
	}
	
	// Initialize the preference page.
	public void init(IWorkbench workbench) {
		String authinfo = "\t\t\tISO Builder by Sam Example";
	    setDescription(authinfo);
	    setTitle("ISO Builder");
	}

	// Create the field editors for the preference page 
	public void createFieldEditors() {
		DirectoryFieldEditor ae = new 
			DirectoryFieldEditor(PreferenceConstants.P_ISOEPATH, 
					"ISO Builder Directory:", getFieldEditorParent());
		addField(ae);
	    
		//Force an integer field editor for the max CD ROM size.
		IntegerFieldEditor mcd = new 
			IntegerFieldEditor(
					PreferenceConstants.P_MAXCDROM, 
					"Max CD ROM size:",
					getFieldEditorParent());
		addField(mcd);
	}
}
