package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Static helpers; not instantiable.
 */
public class SectionUtils {
	private SectionUtils(){}

	/**
	 * The tab list holds only these controls, so tabbing reaches the text client before the
	 * section client.
	 */
	public static void fixTabOrder(Section sec) {
		//Set the taborder such that the text client (if any)
		//comes before the section client
		Control secClient = sec.getClient();
		Control textClient = sec.getTextClient();
		if(textClient != null){
			sec.setTabList(new Control[] { textClient, secClient });
		} else {
			sec.setTabList(new Control[] { secClient });
		}
	}

	/**
	 * Same as above, but with the toolbar placed ahead of the client.
	 */
	public static void fixTabOrder(SizzleSection sec) {
		//Set the taborder such that the toolbar (if any)
		//comes before the section client
		Control secClient = sec.getClient();
		ToolBar toolBar = sec.getToolBarManager().getControl();
		if(toolBar != null){
			sec.setTabList(new Control[] { toolBar, secClient });
		} else {
			sec.setTabList(new Control[] { secClient });
		}
	}
	
}
