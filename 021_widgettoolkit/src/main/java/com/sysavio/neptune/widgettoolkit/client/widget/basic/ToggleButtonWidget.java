package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ToggleButton;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * The {@link ToggleButtonWidget} class is used to wrap a {@link ToggleButton}.
 * </p>
 */
public class ToggleButtonWidget extends ToggleButton implements INeptuneWidget {
    /**
     * Create a {@link ToggleButtonWidget} that has no text.
     */
    public ToggleButtonWidget() {
	// Every constructor ends with initializeWidget(), so setup applies the same way however the
	// button is built.
	initializeWidget();
    }

    /**
     * Create a {@link ToggleButtonWidget} with the specified text.
     * 
     * @param upText
     *            the text displayed when the button is not "pressed"
     */
    public ToggleButtonWidget(String upText) {
	// Up text is shown while the button is not pressed.
	super(upText);
	initializeWidget();
    }

    /**
     * Create a {@link ToggleButtonWidget} with the specified text in both states.
     * 
     * @param upText
     *            the text displayed when the button is not "pressed"
     * @param downText
     *            the text displayed when the button is "pressed"
     */
    public ToggleButtonWidget(String upText, String downText) {
	super(upText, downText);
	initializeWidget();
    }

    /**
     * Create a {@link ToggleButtonWidget} from an image.
     * 
     * @param upImage
     *            the image displayed when the button is not "pressed"
     */
    public ToggleButtonWidget(Image upImage) {
	// Image variants take a plain Image rather than the toolkit's ImageWidget.
	super(upImage);
	initializeWidget();
    }

    /**
     * Create a {@link ToggleButtonWidget} from two images.
     * 
     * @param upImage
     *            the image displayed when the button is not "pressed"
     * @param downImage
     *            the image displayed when the button is "pressed"
     */
    public ToggleButtonWidget(Image upImage, Image downImage) {
	super(upImage, downImage);
	initializeWidget();
    }

    /**
     * Create a {@link ToggleButtonWidget} with the specified text.
     * 
     * @param upText
     *            the text displayed when the button is not pressed
     * @param handler
     *            an object to be notified when the toggle button is pressed
     */
    public ToggleButtonWidget(String upText, ClickHandler handler) {
	// The superclass registers the handler, so it is already attached when initializeWidget()
	// runs.
	super(upText, handler);
	initializeWidget();
    }

    /**
     * Create a {@link ToggleButtonWidget} from an image.
     * 
     * @param upImage
     *            the image displayed when the button is not "pressed"
     * @param handler
     *            an object to be notified when the toggle button is pressed
     */
    public ToggleButtonWidget(Image upImage, ClickHandler handler) {
	super(upImage, handler);
	initializeWidget();
    }

    /**
     * Create a {@link ToggleButtonWidget} from two images.
     * 
     * @param upImage
     *            the image displayed when the button is not "pressed"
     * @param downImage
     *            the image displayed when the button is "pressed"
     * @param handler
     *            an object to be notified when the toggle button is pressed
     */
    public ToggleButtonWidget(Image upImage, Image downImage, ClickHandler handler) {
	// Images for both states and the handler are given to the superclass before setup.
	super(upImage, downImage, handler);
	initializeWidget();
    }

    private void initializeWidget() {}
}
