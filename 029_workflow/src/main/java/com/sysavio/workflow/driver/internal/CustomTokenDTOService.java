/*
 * Stores and reads CustomTokenDTO records through Hibernate. Writes use the session bound to the
 * current context and replace a null operational or admin status with CREATED before saving. Reads
 * open a session from SessionUtils and close it in a finally block.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.entity.CustomTokenDTO;
import com.sysavio.workflow.core.util.SessionUtils;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class CustomTokenDTOService implements ICustomTokenDTOService {
	
	private static final Logger logger = Logger
			.getLogger(CustomTokenDTOService.class);

	private SessionFactory sessionFactory;
	
	

	public CustomTokenDTOService(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Persists the DTO as a new entity through Session.save, while save(dto) below merges it
	 * instead.
	 */
	@Override
	public void create(CustomTokenDTO dto) {
		Session session = sessionFactory.getCurrentSession();
		dto.setOperationalStatus(exractOperationStatus(dto
				.getOperationalStatus()));
		dto.setAdminStatus(extractAdminStatus(dto.getAdminStatus()));
		session.save(dto);
		logger.debug("CustomTokenDTO is saved to datebase: " + dto.toString());
	}

	private static ProcessStatus extractAdminStatus(ProcessStatus processStatus) {
		return processStatus == null ? ProcessStatus.CREATED : processStatus;
	}

	private static ProcessStatus exractOperationStatus(
			ProcessStatus processStatus) {
		return processStatus == null ? ProcessStatus.CREATED : processStatus;
	}

	/**
	 * Any exception from load is logged as a warning and turned into null, and the session is
	 * closed whether loading succeeded or not.
	 */
	@Override
	public CustomTokenDTO getToken(long tokenId) {
		Session session = SessionUtils.getSession(sessionFactory);
		try {
			return (CustomTokenDTO) session.load(CustomTokenDTO.class, tokenId);
		} catch (Exception oe) {
			logger.warn("Get CustomTokenDTO failed: " + oe);
			return null;
		} finally {
			SessionUtils.closeSession(session);
		}
	}

	@Override
	public void save(CustomTokenDTO dto) {
		Session session = sessionFactory.getCurrentSession();
		dto.setAdminStatus(extractAdminStatus(dto.getAdminStatus()));
		dto.setOperationalStatus(exractOperationStatus(dto.getOperationalStatus()));
		session.merge(dto);
	}

	/**
	 * find child tokens from flat ones by parent Token id
	 * @param parentTokenId
	 */
	@Override
	public List<CustomTokenDTO> getChildTokens(long parentTokenId,long processId){
		Session session = SessionUtils.getSession(sessionFactory);
		try {
			// parentTokenId > 0 leaves out tokens whose parent id is zero or negative; the ?1 and
			// ?2 positional parameters are bound below under the names "1" and "2".
			String sql = "SELECT CT FROM CustomTokenDTO CT WHERE CT.parentTokenId >0 and CT.parentTokenId = ?1  and CT.processId=?2 ";
			Query query = session.createQuery(sql);
			query.setParameter("1", parentTokenId);
			query.setParameter("2", processId);
			List<CustomTokenDTO> customTokenDTOs = query.list();
			logger.debug(customTokenDTOs.size() + " child tokens found by parent token id: " + parentTokenId);
			return customTokenDTOs;
		} finally {
			SessionUtils.closeSession(session);
		}
	}
}
