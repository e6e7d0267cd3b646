/*
 * A SimplePanel tagged as an INeptuneWidget. The protected constructor lets subclasses supply
 * their own root element, and both constructors run an empty initialization hook.
 */
package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.SimplePanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

public class SimpleContainer extends SimplePanel implements INeptuneWidget {  
  public SimpleContainer() {
    initializeWidget();
  }

  protected SimpleContainer(Element elem) {
    super(elem);
    initializeWidget();
  }

  private void initializeWidget() {   
  }
}
