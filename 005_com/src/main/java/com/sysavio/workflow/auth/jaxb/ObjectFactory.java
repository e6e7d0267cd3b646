package com.sysavio.workflow.auth.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.sysavio.workflow.auth.jaxb package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.sysavio.workflow.auth.jaxb
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ActionType}
     * 
     */
    public ActionType createActionType() {
        // Each factory method returns a fresh object whose lists stay null until their getters are
        // first called.
        return new ActionType();
    }

    /**
     * Create an instance of {@link SectionType}
     * 
     */
    public SectionType createSectionType() {
        return new SectionType();
    }

    /**
     * Create an instance of {@link Authorization.Module}
     * 
     */
    public Authorization.Module createAuthorizationModule() {
        return new Authorization.Module();
    }

    /**
     * Create an instance of {@link Authorization.Module.Permission}
     * 
     */
    public Authorization.Module.Permission createAuthorizationModulePermission() {
        // The method name joins the outer class names, so a nested type is created as
        // createAuthorizationModulePermission().
        return new Authorization.Module.Permission();
    }

    /**
     * Create an instance of {@link Authorization}
     * 
     */
    public Authorization createAuthorization() {
        // Authorization is the only class here with @XmlRootElement, so only it can be the root of
        // an unmarshalled document.
        return new Authorization();
    }

    /**
     * Create an instance of {@link MenuType}
     * 
     */
    public MenuType createMenuType() {
        return new MenuType();
    }

}
