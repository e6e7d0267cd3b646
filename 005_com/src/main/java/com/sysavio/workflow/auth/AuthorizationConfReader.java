/*
 * Loads the authorization XML file with JAXB and turns it into Module objects. Each module holds
 * permissions, and each permission carries menu names, action URLs and section names. The reader
 * is a lazily created singleton, and read builds a new set on every call.
 */
package com.sysavio.workflow.auth;

import com.sysavio.workflow.auth.jaxb.Authorization;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class AuthorizationConfReader {

	private static AuthorizationConfReader _instance;

	private AuthorizationConfReader() {
	}

	/**
	 * Being synchronized ensures that concurrent first calls still create only one instance.
	 */
	public static synchronized AuthorizationConfReader getInstance() {
		if (_instance == null) {
			_instance = new AuthorizationConfReader();
		}
		return _instance;
	}
	
	public Set<Module> read(File authFile) {
		Set<Module> modules = new HashSet<Module>();

		try {
			// The context path is this class's package plus ".jaxb", so the generated classes must
			// live in that subpackage.
			JAXBContext jc = JAXBContext.newInstance(AuthorizationConfReader.class.getPackage().getName() + ".jaxb");
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			Authorization auth = (Authorization) unmarshaller.unmarshal(authFile);
			List<com.sysavio.workflow.auth.jaxb.Authorization.Module> jaxbModulesList = auth.getModule();
			// If the file has no module elements, an empty set is returned instead of failing.
			if (jaxbModulesList == null) {
				return modules;
			}
			
			for (com.sysavio.workflow.auth.jaxb.Authorization.Module jaxbModule : auth.getModule()) {
				// Module defines no equals or hashCode, so every converted module stays in the
				// set, even when two share a name.
				modules.add(convert(jaxbModule));
			}
		} catch (JAXBException e) {
			// JAXB failures, such as a missing or malformed file, are rethrown unchecked with the
			// cause kept.
			throw new RuntimeException("Unable to get authorization configuration", e);
		}

		return modules;
	}
	
	/**
	 * A module without permission elements is returned with just its name.
	 */
	private Module convert(com.sysavio.workflow.auth.jaxb.Authorization.Module jaxbModule) {
		Module m = new Module();
		m.setName(jaxbModule.getName());
		
		List<com.sysavio.workflow.auth.jaxb.Authorization.Module.Permission> jaxbPermissions = jaxbModule.getPermission();
		if (jaxbPermissions == null) {
			return m;
		}
		
		for (com.sysavio.workflow.auth.jaxb.Authorization.Module.Permission jaxbPermission : jaxbPermissions) {
			m.addPermission(convert(jaxbPermission));
		}
		
		return m;
	}
	
	private Permission convert(com.sysavio.workflow.auth.jaxb.Authorization.Module.Permission jaxbPermission) {
		Permission p = new Permission();
		p.setName(jaxbPermission.getName());
		
		// Menus are taken by name, actions by URL and sections by name. Each missing list is
		// skipped, so a permission may end up with none of them.
		List<com.sysavio.workflow.auth.jaxb.MenuType> jaxbMenuList = jaxbPermission.getMenu();
		if (jaxbMenuList != null) {
			for (com.sysavio.workflow.auth.jaxb.MenuType jaxbMenu : jaxbMenuList) {
				p.addMenu(jaxbMenu.getName());
			}	
		}

		List<com.sysavio.workflow.auth.jaxb.ActionType> jaxbActionsList = jaxbPermission.getAction();
		if (jaxbActionsList != null) {
			for (com.sysavio.workflow.auth.jaxb.ActionType jaxbAction : jaxbActionsList) {
				p.addAction(jaxbAction.getUrl());
			}
		}
		
		List<com.sysavio.workflow.auth.jaxb.SectionType> jaxbSectionsList = jaxbPermission.getSection();
		if (jaxbSectionsList == null) {
			return p;
		}
		
		for (com.sysavio.workflow.auth.jaxb.SectionType jaxbSection : jaxbSectionsList) {
			p.addSection(jaxbSection.getName());
		}

		return p;
	}
	
}
