package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.DisclosurePanelImages;
import com.google.gwt.user.client.ui.ImageBundle;

/**
 * Image bundle whose annotated files replace the default disclosure icons; instances are created
 * with GWT.create.
 */
public interface RoundedDisclosureContainerImages extends DisclosurePanelImages, ImageBundle {
  /**
   * Icon shown when the container is open.
   */
  @Override
  @ImageBundle.Resource("roundedDisclosurePanelOpen.png")
  public abstract AbstractImagePrototype disclosurePanelOpen();

  /**
   * Icon shown when the container is closed.
   */
  @Override
  @ImageBundle.Resource("roundedDisclosurePanelClosed.png")
  public abstract AbstractImagePrototype disclosurePanelClosed();
}
