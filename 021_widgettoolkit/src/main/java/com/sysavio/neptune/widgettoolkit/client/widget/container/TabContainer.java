/*
 * A TabPanel tagged as an INeptuneWidget, whose constructor runs an initialization hook with no
 * body.
 */
package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.TabPanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

public class TabContainer extends TabPanel implements INeptuneWidget {
  
  public TabContainer() {
    initializeWidget();
  }

  private void initializeWidget() {
    
  }
  
}
