/*
 * A ScrollPanel tagged as an INeptuneWidget. Both constructors, the empty one and the one given an
 * initial child, run an initialization hook with no body.
 */
package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

public class ScrollContainer extends ScrollPanel implements INeptuneWidget{
  
  public ScrollContainer() {
    initializeWidget();
  }
  
  public ScrollContainer(Widget widget) {
    super(widget);
    initializeWidget();
  }
  
  
  private void initializeWidget() {
    
  }
  

}
