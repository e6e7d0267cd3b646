package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.DialogBox;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * Implementation of the GWT DialogBox as a Neptune widget.
 */
public class DialogBoxContainer extends DialogBox implements INeptuneWidget {

    public DialogBoxContainer() {
        super();
        initializeWidget();
    }
    
    /**
     * With autoHide, a click outside the dialog hides it.
     */
    public DialogBoxContainer(boolean autoHide) {
        super(autoHide);
        initializeWidget();
    }
    
    /**
     * With modal set, events aimed at widgets outside the dialog are ignored while it is showing.
     */
    public DialogBoxContainer(boolean autoHide, boolean modal) {
        super(autoHide, modal);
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
