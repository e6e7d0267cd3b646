package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.RootPanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

public class AnchorWidget extends Anchor implements INeptuneWidget {

	// Custom implementation START
	
	public AnchorWidget() {
		initializeWidget();
	}
	
	public AnchorWidget(String text) {
		super(text);
		initializeWidget();
	}
	
	public AnchorWidget(String text, String href) {
		super(text, href);
		initializeWidget();
	}
	
	public AnchorWidget(String text, String href, String target) {
		super(text, href, target);
		initializeWidget();
	}
	
	public AnchorWidget(String text, boolean asHTML) {
		super(text, asHTML);
	    initializeWidget();
	}
	
	public AnchorWidget(String text, boolean asHTML, String href) {
		super(text, asHTML, href);
	    initializeWidget();
	}
	
	public AnchorWidget(String text, boolean asHTML, String href,
			String target) {
		super(text, asHTML, href, target);
	    initializeWidget();
	}
	
	/**
	 * This is protected so that outside code wraps existing elements through wrap, which also
	 * takes care of attaching.
	 */
	protected AnchorWidget(Element element) {
		super(element);
	    initializeWidget();
	}

	/**
	* @param element
	*            the element to be wrapped
	*/
	public static AnchorWidget wrap(Element element) {
	    // Assert that the element is attached.
	    assert Document.get().getBody().isOrHasChild(element);
	
	    // The element must already be in the document. The assert checks this only when assertions
	    // are enabled. The element is wrapped in place, not moved.
	    AnchorWidget w = new AnchorWidget(element);
	
	    // Mark it attached and remember it for cleanup.
	    w.onAttach();
	    // Without this, a widget marked attached by onAttach, but not held by any panel, would
	    // never be detached when the window closes.
	    RootPanel.detachOnWindowClose(w);
	
	    return w;
	}
	
	/**
	 * Every constructor ends with this call, so code added here runs for each instance, whichever
	 * constructor created it.
	 */
	private void initializeWidget() {
		// put here any code that should always be executed when you
	    // create a new instance of this widget
	}
	// Custom implementation END

}
