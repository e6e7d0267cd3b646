package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.PushButton;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * The {@link PushButtonWidget} class will be used to expose the {@link PushButton} GWT
 * class as a neptune widget.
 * </p>
 */
public class PushButtonWidget extends PushButton implements INeptuneWidget {
    /**
     * Create a {@link PushButtonWidget}.
     */
    public PushButtonWidget() {
	// Every constructor ends with initializeWidget(), so setup runs after the button and any click
	// handler are in place.
	initializeWidget();
    }

    /**
     * Create a {@link PushButtonWidget} with the specified text.
     * 
     * @param upText
     *            the text of this push button
     */
    public PushButtonWidget(String upText) {
	super(upText);
	initializeWidget();
    }

    /**
     * Create a {@link PushButtonWidget} with the specified text in both states.
     * 
     * @param upText
     *            the up state text of this push button
     * @param downText
     *            the down state text of this push button
     */
    public PushButtonWidget(String upText, String downText) {
	super(upText, downText);
	initializeWidget();
    }

    /**
     * Create a {@link PushButtonWidget} with the specified image as its image for the up state.
     * 
     * @param upImage
     *            the up state image of this push button
     */
    public PushButtonWidget(ImageWidget upImage) {
	// ImageWidget is accepted because it is passed where the superclass expects an image.
	super(upImage);
	initializeWidget();
    }

    /**
     * Create a {@link PushButtonWidget} with the specified images in its various states.
     * 
     * @param upImage
     *            the image to be displayed when the push button with the image is in the up state
     * @param downImage
     *            the image to be displayed when the push button with the image is in the down state
     */
    public PushButtonWidget(ImageWidget upImage, ImageWidget downImage) {
	// Separate up and down images are given to the superclass before setup runs.
	super(upImage, downImage);
	initializeWidget();
    }

    /**
     * Create a {@link PushButtonWidget} with the specified text and a method to call when this
     * button is clicked.
     * 
     * @param upText
     *            the text to display on the {@link PushButtonWidget}
     * @param handler
     *            the code to run when this button is clicked
     */
    public PushButtonWidget(String upText, ClickHandler handler) {
	// The superclass registers the click handler, so it is already attached when
	// initializeWidget() runs.
	super(upText, handler);
	initializeWidget();
    }

    /**
     * Create a {@link PushButtonWidget} with the specified text and a method to call when this
     * button is clicked.
     * 
     * @param upText
     *            the text to display on the {@link PushButtonWidget} in the "up" state
     * @param downText
     *            the text to display on the {@link PushButtonWidget} in the "down" state
     * @param handler
     *            the code to run when this button is clicked
     */
    public PushButtonWidget(String upText, String downText, ClickHandler handler) {
	// Both state texts and the click handler are set by the superclass before setup.
	super(upText, downText, handler);
	initializeWidget();
    }

    /**
     * Create a {@link PushButtonWidget} from an image and a method to call when this button is
     * clicked.
     * 
     * @param upImage
     *            the image to display on the {@link PushButtonWidget} in the "up" state
     * @param handler
     *            the code to run when this button is clicked
     */
    public PushButtonWidget(ImageWidget upImage, ClickHandler handler) {
	super(upImage, handler);
	initializeWidget();
    }

    /**
     * Create a {@link PushButtonWidget} from images for the various button states. and a method to
     * call when this button is clicked.
     * 
     * @param upImage
     *            the up state image of this push button
     * @param downImage
     *            the down state image of this push button
     * @param handler
     *            the code to run when this button is clicked
     */
    public PushButtonWidget(ImageWidget upImage, ImageWidget downImage, ClickHandler handler) {
	// Images for both states and the click handler are all given to the superclass before setup.
	super(upImage, downImage, handler);
	initializeWidget();
    }

    // --------------------------------------------------- Private Methods

    /**
     * This method will be used to initialize all instance variables and setup the widget.
     */
    private void initializeWidget() {}
}
