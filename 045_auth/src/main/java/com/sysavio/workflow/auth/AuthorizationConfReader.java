/*
 * Loads authorization XML files into Module objects, each holding Permission objects with their
 * menus, action URLs and sections. read unmarshals one file through JAXB into the generated
 * Authorization tree, then the two convert methods copy each module and each of its permissions
 * into the plain model types. A blank display name falls back to the name. One shared instance
 * comes from getInstance; it keeps no state between reads, so each call builds a fresh set, and
 * JAXB or parser failures are rethrown unchecked.
 */
package com.sysavio.workflow.auth;

import com.sysavio.workflow.auth.jaxb.ActionType;
import com.sysavio.workflow.auth.jaxb.Authorization;
import com.sysavio.workflow.auth.jaxb.MenuType;
import com.sysavio.workflow.auth.jaxb.SectionType;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads the authorization configuration files into modules and their permissions.
 */
public class AuthorizationConfReader {

    private static AuthorizationConfReader _instance;

    private AuthorizationConfReader() {
    }

    /**
     * Created lazily on first call; synchronized so that two threads calling at once cannot each
     * create an instance.
     */
    public static synchronized AuthorizationConfReader getInstance() {
        if (_instance == null) {
            _instance = new AuthorizationConfReader();
        }
        return _instance;
    }

    /**
     * Module defines no equals here, so two modules with the same name both stay in the returned
     * set; CredentialsManager.start later keeps only the last one per name.
     */
    public Set<Module> read(File authFile) {

        Set<Module> modules = new HashSet<Module>();

        try {
            // Context path is this class's package plus ".jaxb", the package holding ObjectFactory
            // and the generated types.
            JAXBContext jc = JAXBContext.newInstance(AuthorizationConfReader.class.getPackage().getName()
                    + ".jaxb");
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            // parse with external entities disabled
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // JAXB binds elements by namespace URI and local name, which the SAX reader only
            // reports when namespace aware.
            spf.setNamespaceAware(true);
            // setFeature throws a SAXException subtype if the parser does not support the feature,
            // which reaches the catch below.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            XMLReader xmlReader = spf.newSAXParser().getXMLReader();
            Authorization auth = (Authorization) unmarshaller.unmarshal(
                    new SAXSource(xmlReader, new InputSource(authFile.toURI().toString())));
            List<Authorization.Module> jaxbModulesList = auth.getModule();
            // An empty or absent module list yields an empty set rather than an error.
            if (jaxbModulesList != null) {
                for (Authorization.Module jaxbModule : auth.getModule()) {
                    modules.add(convert(jaxbModule));
                }
            }
            return modules;
        } catch (JAXBException e) {
            throw new RuntimeException("Unable to get authorization configuration", e);
        } catch (ParserConfigurationException | SAXException e) {
            throw new RuntimeException("Unable to get authorization configuration", e);
        }
    }

    private Module convert(Authorization.Module jaxbModule) {
        Module m = new Module();
        m.setName(jaxbModule.getName());
        m.setExternal(Boolean.valueOf(jaxbModule.getIsExternal()));
        // Example: display name "  " with name "reports" gives display name "reports".
        String displayName = (!isBlank(jaxbModule.getDisplayName())) ? jaxbModule.getDisplayName()
                : jaxbModule.getName();
        m.setDisplayName(displayName);
        List<Authorization.Module.Permission> jaxbPermissions = jaxbModule.getPermission();
        if (jaxbPermissions != null) {
            for (Authorization.Module.Permission jaxbPermission : jaxbPermissions) {
                m.addPermission(convert(jaxbPermission));
            }
        }
        return m;
    }

    /**
     * Menus and sections are taken by their name attribute, actions by their url attribute.
     */
    private Permission convert(Authorization.Module.Permission jaxbPermission) {
        Permission p = new Permission();
        p.setName(jaxbPermission.getName());
        String displayName = (!isBlank(jaxbPermission.getDisplayName())) ? jaxbPermission.getDisplayName()
                : jaxbPermission.getName();
        p.setDisplayName(displayName);
        List<MenuType> jaxbMenuList = jaxbPermission.getMenu();
        if (jaxbMenuList != null) {
            for (MenuType jaxbMenu : jaxbMenuList) {
                p.addMenu(jaxbMenu.getName());
            }
        }
        List<ActionType> jaxbActionsList = jaxbPermission.getAction();
        if (jaxbActionsList != null) {
            for (ActionType jaxbAction : jaxbActionsList) {
                p.addAction(jaxbAction.getUrl());
            }
        }
        List<SectionType> jaxbSectionsList = jaxbPermission.getSection();
        if (jaxbSectionsList != null) {
            for (SectionType jaxbSection : jaxbSectionsList) {
                p.addSection(jaxbSection.getName());
            }
        }

        return p;
    }

    /**
     * True for null, "" or whitespace only.
     */
    private boolean isBlank(String s) {
        return (s == null || s.trim().isEmpty());
    }

}
