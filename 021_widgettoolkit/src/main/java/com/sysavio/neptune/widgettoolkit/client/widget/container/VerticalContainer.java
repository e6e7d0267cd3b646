package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.VerticalPanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * This is a simple panel responsible for laying out its contained widgets within a grid vertically.
 * It operates identically to the panel in GWT.
 */
public class VerticalContainer extends VerticalPanel implements INeptuneWidget {
  
  public VerticalContainer() {
    initializeWidget();
  }
  
  
  /**
   * An empty hook called from the only constructor, so nothing is added beyond VerticalPanel
   * behaviour.
   */
  private void initializeWidget() {
    
  }
  
}
