package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.CaptionPanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * Implementation of the GWT CaptionPanel as a Neptune widget.
 */
public class CaptionContainer extends CaptionPanel implements INeptuneWidget {

    public CaptionContainer() {
        super();
        initializeWidget();
    }

    /**
     * The caption is treated as plain text.
     */
    public CaptionContainer(String captionText) {
        super(captionText);
        initializeWidget();
    }

    /**
     * When asHTML is true the caption is inserted as markup, otherwise as text.
     */
    public CaptionContainer(String caption, boolean asHTML) {
        super(caption, asHTML);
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
