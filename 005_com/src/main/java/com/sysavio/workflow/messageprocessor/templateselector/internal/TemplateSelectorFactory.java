package com.sysavio.workflow.messageprocessor.templateselector.internal;

import com.sysavio.workflow.messageprocessor.templateselector.ITemplateSelector;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.ClientExtensionClassLoader;

/**
 * This class serves to create a concrete instance of an ITemplateSelector implementation that
 * can be used to determine which template applies to a given message.
 * If a class name is not provided, a DefaultTemplateSelector will be returned. If the class name
 * is provided this method will attempt to use the ClientExtensionClassLoader to load the class.
 *
 */
public class TemplateSelectorFactory
{
  private TemplateSelectorFactory()
  {
    
  }
  public static TemplateSelectorFactory createInstance()
  {
    return new TemplateSelectorFactory();
  }

  /**
   * A null or empty className gives a DefaultTemplateSelector; otherwise the class needs a public
   * no-arg constructor.
   */
  public ITemplateSelector getTemplateSelector(String className) throws TemplateSelectorClassLoadException
  {
    if ((className == null) || (className.length() == 0))
    {
      return new DefaultTemplateSelector();
    }

    ITemplateSelector selector = null;
    try
    {
      String dir = ApplicationProperties.getInstance().getProperty("clientClassesDirectory");
      // A new loader is made on each call, reading from clientClassesDirectory, with this class's
      // loader as parent.
      ClassLoader loader = new ClientExtensionClassLoader(dir, this.getClass().getClassLoader());
      Class clazz = loader.loadClass(className);
      Object obj = clazz.newInstance();
      selector = (ITemplateSelector)obj;
    }
    catch(Exception e)
    {
      // Any failure, including a loaded class that is not an ITemplateSelector, becomes this
      // exception.
      throw new TemplateSelectorClassLoadException("Failed to load the selector class: " + className, e);
    }

    return selector;
  }
}
