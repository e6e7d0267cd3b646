package com.sysavio.workflow.auth;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A role (bigRole) of the admin UI: its name is its key, and its ACL entries grant it
 * permissions.
 */
public class Role implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private Set<ACLEntry> acl = new HashSet<ACLEntry>();

	public Role()
	{
	}

	public Role(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Set<ACLEntry> getACL()
	{
		return acl;
	}

	public void setACL(Set<ACLEntry> acl)
	{
		this.acl = acl;
	}

	public void addACL(ACLEntry entry)
	{
		acl.add(entry);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
