package com.sysavio.workflow.auth;

/**
 * A user with user task permissions, as a user provider lists it: sorted and identified by its
 * user name.
 */
public class User implements Comparable<User>
{
	private String userName;
	private String email;

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public int compareTo(User other)
	{
		return userName.compareTo(other.userName);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof User && userName.equals(((User) obj).userName);
	}

	@Override
	public int hashCode()
	{
		return userName.hashCode();
	}
}
