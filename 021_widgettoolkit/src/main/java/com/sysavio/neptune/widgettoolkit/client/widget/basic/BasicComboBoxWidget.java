package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.core.client.JavaScriptObject;
import com.gwtext.client.widgets.form.ComboBox;

public class BasicComboBoxWidget extends ComboBox
{

   // Custom implementation START

   public BasicComboBoxWidget()
   {
      initializeWidget();
   }
	
   public BasicComboBoxWidget(String fieldLabel)
   {
      super(fieldLabel);
      initializeWidget();
   }

   /**
    * Wraps an existing GWT-Ext JavaScript object instead of creating a new combo box.
    */
   public BasicComboBoxWidget(JavaScriptObject jsObj)
   {
      super(jsObj);
      initializeWidget();
   }

   public BasicComboBoxWidget(String fieldLabel, String name)
   {
      super(fieldLabel, name);
      initializeWidget();
   }

   public BasicComboBoxWidget(String fieldLabel, String name, int width)
   {
      super(fieldLabel, name, width);
      initializeWidget();
   }

	
   /**
    * Every constructor ends with this call, so code placed here runs for each new combo box,
    * whichever constructor is used.
    */
   private void initializeWidget() 
   {
      // put here any code that should always be executed when you
      // create a new instance of this widget
   }
	
   // Custom implementation END

	
}
