package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.NamedFrame;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * Implementation of the GWT FormPanel as a Neptune widget.
 */
public class FormContainer extends FormPanel implements INeptuneWidget {
    
    public FormContainer() {
        super();
        initializeWidget();
    }

    /**
     * Submissions are sent to the given frame.
     */
    public FormContainer(NamedFrame frameTarget) {
        super(frameTarget);
        initializeWidget();
    }

    /**
     * Submissions are sent to the frame or window with this name.
     */
    public FormContainer(String target) {
        super(target);
        initializeWidget();
    }

    protected FormContainer(Element element) {
        super(element);
        initializeWidget();
    }

    /**
     * Wraps an existing form element; createIFrame decides whether a hidden frame is created to
     * receive results.
     */
    protected FormContainer(Element element, boolean createIFrame) {
        super(element, createIFrame);
        initializeWidget();
    }

    /**
     * Setup hook shared by every constructor; it currently does nothing.
     */
    private void initializeWidget() {
        // Any event handling or other widget specifics should be
        // accomplished here.
    }

}
