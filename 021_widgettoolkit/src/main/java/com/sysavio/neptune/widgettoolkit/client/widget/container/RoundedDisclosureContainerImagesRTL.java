package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.ImageBundle;

/**
 * The disclosure images for right-to-left locales: the closed arrow points left.
 */
public interface RoundedDisclosureContainerImagesRTL extends RoundedDisclosureContainerImages {
  @Override
  @ImageBundle.Resource("roundedDisclosurePanelClosedRTL.png")
  public abstract AbstractImagePrototype disclosurePanelClosed();
}
