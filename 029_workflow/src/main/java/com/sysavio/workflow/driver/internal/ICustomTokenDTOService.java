/*
 * Declares storage operations for token DTOs: create, save, fetch by token id, and list a token's
 * child tokens within a process.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.entity.CustomTokenDTO;

import java.util.List;

public interface ICustomTokenDTOService {
	public void create(CustomTokenDTO object) ;
	public CustomTokenDTO getToken(long tokenId);
	public List<CustomTokenDTO> getChildTokens(long processID,long tokenID) ;
	public void save(CustomTokenDTO object);
}
