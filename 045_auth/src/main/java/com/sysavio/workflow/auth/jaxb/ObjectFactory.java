/*
 * JAXB registry for this package, found when JAXBContext is created from the package name. Its
 * factory methods let the unmarshaller build the Authorization tree, its nested module and
 * permission types, and the action, menu and section elements.
 */
package com.sysavio.workflow.auth.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{
  public ObjectFactory()
  {
  }

  public Authorization.Module.Permission createAuthorizationModulePermission()
  {
    return new Authorization.Module.Permission();
  }

  public Authorization createAuthorization() {
    return new Authorization();
  }

  public ActionType createActionType() {
    return new ActionType();
  }

  public MenuType createMenuType() {
    return new MenuType();
  }

  public SectionType createSectionType() {
    return new SectionType();
  }

  public Authorization.Module createAuthorizationModule() {
    return new Authorization.Module();
  }
}
