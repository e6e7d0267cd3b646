/*
 * Describes one permission as an id, a name, a display name and three sets of strings it grants.
 * The sets start empty, the add methods fill them one string at a time, and the getters hand back
 * the sets themselves. Equality and hash use only the id, so two objects with one id are equal
 * whatever their names or sets hold.
 */
package com.sysavio.workflow.auth;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A named right within a {@link Module}: the action paths, sections and menus it grants. A
 * permission stored for a role's ACL is identified by its id.
 */
public class Permission implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String displayName;
	private Set<String> actions = new HashSet<String>();
	private Set<String> sections = new HashSet<String>();
	private Set<String> menus = new HashSet<String>();

	public Permission()
	{
	}

	/**
	 * An id alone is enough to compare or look up a permission, since equals and hashCode read
	 * nothing else.
	 */
	public Permission(long id)
	{
		this.id = id;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public Set<String> getActions()
	{
		return actions;
	}

	public void addAction(String action)
	{
		actions.add(action);
	}

	public Set<String> getSections()
	{
		return sections;
	}

	public void addSection(String section)
	{
		sections.add(section);
	}

	public Set<String> getMenus()
	{
		return menus;
	}

	public void addMenu(String menu)
	{
		menus.add(menu);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Permission))
			return false;
		Permission other = (Permission) o;
		return id == other.id;
	}

	@Override
	public int hashCode()
	{
		// Folds the long id into an int by XOR of its halves, as Long.hashCode does: id 5 gives 5,
		// and id 2^32 gives 1.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString()
	{
		// Returns the name, so a permission built from an id alone shows as null.
		return name;
	}
}
