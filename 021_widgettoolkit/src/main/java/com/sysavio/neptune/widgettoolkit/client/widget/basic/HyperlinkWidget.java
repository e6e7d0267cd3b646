package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Hyperlink;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * The {@link HyperlinkWidget} class is a way to expose a {@link Hyperlink gwt hyperlink} class
 * through the widget toolkit.
 * </p>
 */
public class HyperlinkWidget extends Hyperlink implements INeptuneWidget {
    /**
     * Create an empty {@link HyperlinkWidget}.
     */
    public HyperlinkWidget() {
	// Every constructor ends with initializeWidget(), so setup applies the same way however the
	// link is built.
	initializeWidget();
    }

    /**
     * Create a {@link HyperlinkWidget} from the given text and destination token.
     * 
     * @param text
     *            the text of the hyperlink
     * @param targetHistoryToken
     *            the destination token of the hyperlink
     */
    public HyperlinkWidget(String text, String targetHistoryToken) {
	// The token is the history token to navigate to, not a URL.
	super(text, targetHistoryToken);
	initializeWidget();
    }

    /**
     * Create a new {@link HyperlinkWidget} from the text and destination token provided. If
     * asHTML is true, the text will be treated as html, otherwise, it is treated as text.
     * 
     * @param text
     *            the text of the hyperlink
     * @param asHTML
     *            whether the text is to be treated as html or text
     * @param targetHistoryToken
     *            the destination token of the hyperlink
     */
    public HyperlinkWidget(String text, boolean asHTML, String targetHistoryToken) {
	// When asHTML is true the text is rendered as HTML, so it must not carry unescaped user input.
	super(text, asHTML, targetHistoryToken);
	initializeWidget();
    }

    /**
     * Create a {@link HyperlinkWidget} from an existing DOM element.
     * 
     * @param element
     *            the DOM element from which to create the hyperlink
     */
    protected HyperlinkWidget(Element element) {
	// For subclasses that wrap an existing element; setup still runs afterwards, as in the other
	// constructors.
	super(element);
	initializeWidget();
    }

    // --- Private Methods

    private void initializeWidget() {}
}
