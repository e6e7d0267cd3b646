/*
 * Read-only Module lookups in the NeptuneRealm persistence unit: all modules ordered by display
 * name, or one module by id or by name.
 */
package com.sysavio.neptune.authorization.ejb;

import com.sysavio.neptune.authorization.service.IModuleManager;
import com.sysavio.neptune.realm.persist.Module;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class ModuleManager implements IModuleManager {
	
	@PersistenceContext(unitName = "NeptuneRealm")
	EntityManager entityManager;

	public List<Module> getModules() {
		Query query = entityManager.createNamedQuery("Module.FindAllOrderByDisplayName");
		return query.getResultList();
	}

	public Module getModule(Long moduleId) {
		// Returns null when no module has this id.
		return entityManager.find(Module.class, moduleId);
	}

	/**
	 * Returns null when no module has this name; a NonUniqueResultException for duplicate names is
	 * not caught and propagates.
	 */
	public Module getModule(String name) {
		Module match = null;
		Query query = entityManager.createNamedQuery("Module.FindByName");
		query.setParameter("name", name);

		try {
			match = (Module) query.getSingleResult();
		} catch (NoResultException nre) {
			match = null;
		}

		return match;
	}
}
