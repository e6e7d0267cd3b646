/*
 * A StackPanel tagged as an INeptuneWidget, whose constructor runs an initialization hook with no
 * body.
 */
package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.StackPanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

public class StackContainer extends StackPanel implements INeptuneWidget {  
  public StackContainer() {
    initializeWidget();
  }

  private void initializeWidget() {   
  }

}
