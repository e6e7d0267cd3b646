/*
 * Shows one styled label as a panel header: the constructor wraps the text in a label styled
 * header-panel-label, centres the container's cells vertically and styles the container
 * header-panel, and setLabel swaps the text in place.
 */
package com.sysavio.neptune.widgettoolkit.client.widget.composite;

import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.LabelWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.container.VerticalContainer;

/**
 * A composite widget showing a panel header label.
 */
public class HeaderPanel extends VerticalContainer implements INeptuneWidget {
   
  LabelWidget label;
  
  public HeaderPanel(String label) {
    this.label = new LabelWidget(label);
    this.label.setStyleName("header-panel-label");
    this.setVerticalAlignment(ALIGN_MIDDLE);
    this.add(this.label);
    this.setStyleName("header-panel");
  }
  
  public void setLabel(String label) {
    this.label.setText(label);
  }
}
