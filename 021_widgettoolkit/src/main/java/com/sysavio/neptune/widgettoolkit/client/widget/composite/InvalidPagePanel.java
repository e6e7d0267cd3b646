package com.sysavio.neptune.widgettoolkit.client.widget.composite;

import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.LabelWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.container.VerticalContainer;

/**
 * A simple composite widget showing a message label, displayed for example when an invalid
 * token is passed to the tab panel.
 */
public class InvalidPagePanel extends VerticalContainer implements INeptuneWidget {
   
  LabelWidget label;
  
  /**
   * TreeTabPanel shows this when a token segment names no child node. setLabel changes the text
   * without rebuilding the panel.
   */
  public InvalidPagePanel(String label) {
    this.label = new LabelWidget(label);
    this.label.setStyleName("invalid-page-label");
    this.setVerticalAlignment(ALIGN_MIDDLE);
    this.add(this.label);
  }
  
  public void setLabel(String label) {
    this.label.setText(label);
  }
}
