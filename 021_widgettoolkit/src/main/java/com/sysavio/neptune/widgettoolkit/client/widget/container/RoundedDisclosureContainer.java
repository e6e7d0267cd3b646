/*
 * A disclosure container whose header is a rounded panel holding an open or closed icon beside a
 * header widget. Every constructor funnels into the one taking images, a header widget and the
 * open flag. The inner header registers itself as the container's open and close handler and swaps
 * the icon when the state changes. Default icons come from one of two image bundles, chosen by the
 * text direction of the current locale.
 */
package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DisclosurePanelImages;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.LabelWidget;

import org.cobogw.gwt.user.client.ui.RoundedPanel;

public class RoundedDisclosureContainer extends DisclosureContainer {
  
  private static final String STYLENAME_DEFAULT = "wtk-RoundedDisclosureContainer";
  private static final String STYLENAME_LABEL_CORNERS = "label-corners";
  private static final String STYLENAME_LABEL = "label";
  
  public RoundedDisclosureContainer(String headerText) {
    this(headerText, false);
  }
  
  public RoundedDisclosureContainer(String headerText, boolean isOpen) {
    this(createDefaultImages(), headerText, isOpen);
  }

  public RoundedDisclosureContainer(Widget header) {
    this(header, false);
  }
  
  public RoundedDisclosureContainer(Widget header, boolean isOpen) {
    this(createDefaultImages(), header, isOpen);
  }
  
  public RoundedDisclosureContainer(DisclosurePanelImages images, String headerText, boolean isOpen) {
    // Plain header text is wrapped in a LabelWidget, so the rest of the code only ever deals with
    // a header widget.
    this(images, new LabelWidget(headerText), isOpen);
  }
  
  public RoundedDisclosureContainer(DisclosurePanelImages images, Widget header, boolean isOpen) {
    // The header is built and installed before setOpen runs, so while it is being built it reads
    // isOpen() as the state was before setOpen.
    initialize(header, images);
    setOpen(isOpen);
  }

  private void initialize(Widget headerWidget, DisclosurePanelImages images) {
    setStyleName(STYLENAME_DEFAULT);
    RoundedPanelHeader header = new RoundedPanelHeader(headerWidget, images);
    setHeader(header);
  }

  /**
   * Static, so it can be called inside the this(...) arguments. GWT.create produces the bundle
   * through deferred binding, and right-to-left locales get the mirrored icon set.
   */
  private static DisclosurePanelImages createDefaultImages() {
    if(LocaleInfo.getCurrentLocale().isRTL()) {
      return GWT.<DisclosurePanelImages>create(RoundedDisclosureContainerImagesRTL.class);
    }
    return GWT.<DisclosurePanelImages>create(RoundedDisclosureContainerImages.class);
  }
  
  /**
   * Header for this container.
   */
  private class RoundedPanelHeader extends Composite implements OpenHandler<DisclosureContainer>,
    CloseHandler<DisclosureContainer> {
    
    private final Widget headerWidget;
    private final DisclosurePanelImages images;
    /**
     * A single Image reused for both states; only its prototype is swapped.
     */
    private final Image iconImage;

    private RoundedPanelHeader(Widget headerWidget, DisclosurePanelImages images) {
      this.images = images;
      this.headerWidget = headerWidget;
      
      iconImage = isOpen() ? images.disclosurePanelOpen().createImage() : images.disclosurePanelClosed()
          .createImage();
      
      RoundedPanel roundedPanel = new RoundedPanel(15,3);
      roundedPanel.setCornerStyleName(STYLENAME_LABEL_CORNERS);
      // The rounded panel becomes this composite's root, and the icon and header row is placed
      // inside it.
      initWidget(roundedPanel);
      
      HorizontalContainer contents = new HorizontalContainer();
      roundedPanel.setWidget(contents);
      
      contents.addStyleName(STYLENAME_LABEL);
      
      contents.setWidth("100%");
      contents.setSpacing(3);
      contents.add(iconImage);
      contents.add(this.headerWidget);
      
      contents.setCellVerticalAlignment(iconImage, HasVerticalAlignment.ALIGN_MIDDLE);
      contents.setCellHorizontalAlignment(iconImage, HasHorizontalAlignment.ALIGN_CENTER);
      // Integer addition happens before string concatenation, so a 16 px icon gives "18px" and not
      // "162px".
      contents.setCellWidth(iconImage, iconImage.getWidth()+2+"px");
      
      // These calls go to the enclosing container, so this header hears each open and close of the
      // container it decorates.
      addOpenHandler(this);
      addCloseHandler(this);
      
      setStyle();
    }

    public Widget getHeaderWidget() {
      return headerWidget;
    }

    public final void onClose(CloseEvent<DisclosureContainer> event) {
      setStyle();
    }

    public final void onOpen(OpenEvent<DisclosureContainer> event) {
      setStyle();
    }
    
    /**
     * applyTo changes the existing Image in place, so its cell and the width set in the
     * constructor stay valid.
     */
    private void setStyle() {
      if (isOpen()) {
        images.disclosurePanelOpen().applyTo(iconImage);
      } else {
        images.disclosurePanelClosed().applyTo(iconImage);
      }
    }
  }
}
