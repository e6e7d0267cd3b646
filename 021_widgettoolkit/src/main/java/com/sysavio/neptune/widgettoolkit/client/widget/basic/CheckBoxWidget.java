package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.CheckBox;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

public class CheckBoxWidget extends CheckBox implements INeptuneWidget {

	// Custom implementation START
	
	public CheckBoxWidget()
	{
		initializeWidget();
	}
	
	public CheckBoxWidget(String label) {
		super(label);
	      initializeWidget();
	}

	public CheckBoxWidget(String label, boolean asHTML) {
		super(label, asHTML);
		initializeWidget();
	}

	/**
	 * Wraps an existing element instead of creating a new one. It still runs initializeWidget.
	 */
	protected CheckBoxWidget(Element element) {
		super(element);
		initializeWidget();
	}
	
	/**
	 * All four constructors end with this call, so code added here runs for every check box
	 * instance.
	 */
	private void initializeWidget() {
		// put here any code that should always be executed when you
	    // create a new instance of this widget
	}
	
	// Custom implementation END
}
