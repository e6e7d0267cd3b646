package com.sysavio.neptune.widgettoolkit.client.widget.composite;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.UIObject;
import com.sysavio.neptune.widgettoolkit.client.widget.WidgetConstants;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.ImageWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.LabelWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.container.PopupContainer;
import com.sysavio.neptune.widgettoolkit.client.widget.container.SimpleContainer;
import com.sysavio.neptune.widgettoolkit.client.widget.container.VerticalContainer;

/**
 * A composite popup widget that shows an animated image and/or some optional text to indicate the application is busy.
 * 
 */
public class BusyIndicator extends Composite {

    /**
     * Root widget of the composite. It stays an empty container, so everything visible comes from
     * the two popups, which are shown on their own.
     */
    private final SimpleContainer popupWrapper;

    /**
     * Full-page backdrop shown behind the content popup, and only when the content popup is modal
     * at show time.
     */
    private final PopupPanel glass;
    private final PopupPanel popup;

    private ImageWidget busyImage;
    private LabelWidget busyLabel;

    // Localized constants
    private WidgetConstants constants = (WidgetConstants) GWT.create(WidgetConstants.class);
    
    private static final String STYLE_NAME = "nwt-BusyIndicator";
    private static final String GLASS_STYLE_NAME = "nwt-BusyIndicator-Glass";
    private static final String IMAGE_STYLE_NAME = "image";
    private static final String LABEL_STYLE_NAME = "text";
    private static final String IMAGE_URL = "neptune_widget_toolkit/images/busy-indicator.gif";

    /**
     * Constructor. Creates a modal BusyIndicator.
     */
    public BusyIndicator() {
        this(true);
    }

    /**
     * Constructor with modality specified.
     * @param modal
     */
    public BusyIndicator(boolean modal) {
        
        glass = new PopupContainer(false, true);
        // Sized to 100% in both directions so it covers the page under the content popup.
        glass.setSize("100%", "100%");
        glass.setStyleName(GLASS_STYLE_NAME);

        popupWrapper = new SimpleContainer();
        
        // The glass pane is a separate popup, shown before the actual popup when modal.
        popup = new PopupContainer(false, modal);

        // Runs after popup is assigned because it styles and fills popup. initWidget comes last,
        // once the wrapper is ready.
        initialize();

        // Composite requires initWidget before the widget is used. Only the empty wrapper is
        // attached here, never the popups.
        initWidget(popupWrapper);
    }

    /**
     * Initializes the widget.
     */
    private void initialize() {
        
        popup.setStylePrimaryName(STYLE_NAME);

        // Popup is a rectangle with a busy image and busy text in the middle
        VerticalContainer contents = new VerticalContainer();
        contents.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        contents.setSpacing(3);
        popup.setWidget(contents);

        busyImage = new ImageWidget();
        busyImage.setStylePrimaryName(IMAGE_STYLE_NAME);
        busyImage.setUrl(IMAGE_URL);
        contents.add(busyImage);

        busyLabel = new LabelWidget();
        busyLabel.setStylePrimaryName(LABEL_STYLE_NAME);
        contents.add(busyLabel);
        // Default localized text. setBusyMessage replaces it and setBusyMessageVisible can hide
        // it, leaving only the image.
        busyLabel.setText(constants.busyIndicatorMessage());
    }

    public void setBusyMessageVisible(boolean visible) {
        busyLabel.setVisible(visible);
    }
    
    public void setBusyMessage(String message) {
        busyLabel.setText(message);
    }
    
    public void setBusyImage(String imageURL) {
        busyImage.setUrl(imageURL);
    }
    
    /**
     * Forwarding method. The glass widget is shown first when modal.
     * 
     * @see com.google.gwt.user.client.ui.PopupPanel#center()
     */
    public void center() {
        // The glass is added before the popup so the popup sits above the glass rather than under
        // it.
        showGlassPopup();
        popup.center();
    }

    /**
     * Forwarding method. The glass widget is shown first when modal.
     * 
     * @see com.google.gwt.user.client.ui.PopupPanel#show()
     */
    public void show() {
        showGlassPopup();
        popup.show();
    }

    /**
     * Forwarding method.
     * 
     * @see com.google.gwt.user.client.ui.PopupPanel#hide()
     */
    public void hide() {
        // The glass is hidden even when the popup is not modal, so a glass shown before a later
        // setModal(false) is still removed.
        glass.hide();
        popup.hide();
    }

    /**
     * Forwarding method.
     * 
     * @see com.google.gwt.user.client.ui.PopupPanel#isShowing()
     */
    public boolean isShowing() {
        // Reflects the content popup only. The glass is not considered.
        return popup.isShowing();
    }

    /**
     * Forwarding method.
     * 
     * @see com.google.gwt.user.client.ui.PopupPanel#isVisible()
     */
    @Override
    public boolean isVisible() {
        return popup.isVisible();
    }

    /**
     * Forwarding method.
     * 
     * @see com.google.gwt.user.client.ui.PopupPanel#setVisible(boolean)
     */
    public void setVisible(boolean visible) {
        // Affects the content popup only. A glass already showing stays visible.
        popup.setVisible(visible);
    }

    /**
     * Forwarding method.
     * 
     * @see com.google.gwt.user.client.ui.PopupPanel#isModal()
     */
    public boolean isModal() {
        return popup.isModal();
    }

    /**
     * Forwarding method.
     * 
     * @see com.google.gwt.user.client.ui.PopupPanel#setModal(boolean)
     */
    public void setModal(boolean modal) {
        // Changes only the popup's modality. Whether the glass appears is decided on the next
        // show, and a glass already up stays until hide.
        popup.setModal(modal);
    }

    /**
     * Forwarding method.
     * 
     * @see com.google.gwt.user.client.ui.PopupPanel#getTitle()
     */
    public String getTitle() {
        return popup.getTitle();
    }

    /**
     * Forwarding method.
     * 
     * @see com.google.gwt.user.client.ui.PopupPanel#setTitle(java.lang.String)
     */
    public void setTitle(String title) {
        popup.setTitle(title);
    }

    /**
     * Forwarding method.
     * 
     * @see com.google.gwt.user.client.ui.PopupPanel#setHeight(java.lang.String)
     */
    public void setHeight(String height) {
        popup.setHeight(height);
    }

    /**
     * Forwarding method.
     * 
     * @see com.google.gwt.user.client.ui.PopupPanel#setWidth(java.lang.String)
     */
    @Override
    public void setWidth(String width) {
        popup.setWidth(width);
    }

    /**
     * Forwarding method.
     * 
     * @see com.google.gwt.user.client.ui.PopupPanel#setPopupPosition(int,int)
     */
    public void setPopupPosition(int left, int top) {
        popup.setPopupPosition(left, top);
    }

    /**
     * Forwarding method. The glass widget is shown first when modal.
     * 
     * @see com.google.gwt.user.client.ui.PopupPanel#setPopupPositionAndShow(com.google.gwt.user.client.ui.PopupPanel.PositionCallback)
     */
    public void setPopupPositionAndShow(PopupPanel.PositionCallback positionCallback) {
        showGlassPopup();
        popup.setPopupPositionAndShow(positionCallback);
    }

    /**
     * Forwarding method. The glass widget is shown first when modal.
     * 
     * @see com.google.gwt.user.client.ui.PopupPanel#showRelativeTo(com.google.gwt.user.client.ui.UIObject)
     */
    public void showRelativeTo(UIObject target) {
        showGlassPopup();
        popup.showRelativeTo(target);
    }
    
    /**
     * Modality is read at each show rather than fixed at construction, so setModal takes effect
     * for the glass on the next show.
     */
    private void showGlassPopup() {
        // Only add the glass if we're supposed to behave modal.
        if (popup.isModal()) {
            glass.show();
        }
    }
}
