package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.client.ui.InlineHyperlink;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * The {@link InlineHyperlinkWidget} class is a way to expose a
 * {@link com.google.gwt.user.client.ui.InlineHyperlink inline hyperlink} class through the widget
 * toolkit.
 * </p>
 */
public class InlineHyperlinkWidget extends InlineHyperlink implements INeptuneWidget {
    /**
     * Create an empty {@link InlineHyperlinkWidget}.
     */
    public InlineHyperlinkWidget() {
	// Every constructor ends with initializeWidget(), so setup applies the same way however the
	// link is built.
	initializeWidget();
    }

    /**
     * Create a {@link InlineHyperlinkWidget} from the given text and destination token.
     * 
     * @param text
     *            the text of the hyperlink
     * @param targetHistoryToken
     *            the destination token of the hyperlink
     */
    public InlineHyperlinkWidget(String text, String targetHistoryToken) {
	// The token is a history token for in-app navigation, not a URL.
	super(text, targetHistoryToken);
	initializeWidget();
    }

    /**
     * Create a new {@link InlineHyperlinkWidget} from the text and destination token provided. If
     * asHTML is true, the text will be treated as html, otherwise, it is treated as text.
     * 
     * @param text
     *            the text of the hyperlink
     * @param asHTML
     *            whether the text is to be treated as html or text
     * @param targetHistoryToken
     *            the destination token of the hyperlink
     */
    public InlineHyperlinkWidget(String text, boolean asHTML, String targetHistoryToken) {
	// When asHTML is true the text is rendered as HTML, so it must not carry unescaped user input.
	super(text, asHTML, targetHistoryToken);
	initializeWidget();
    }

    private void initializeWidget() {}
}
