/*
 * Holds a group of user tasks under an id and an optional display name. Tasks are collected lazily
 * through addUserTask. Equality and hash code depend only on the id, so two groups with the same
 * id but different names or tasks count as equal.
 */
package com.sysavio.workflow.web.formbeans;

import java.util.ArrayList;
import java.util.Collection;

public class UserTaskGroup
{
    private String id;
    private String name;
    private Collection<UserTask> userTasks;

    public UserTaskGroup(String id){
        this.id = id;
    }

    public UserTaskGroup(String id, String name){
        this(id);
        this.name = name;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Collection<UserTask> getUserTasks()
    {
        return userTasks;
    }

    public void setUserTasks(Collection<UserTask> userTasks)
    {
        this.userTasks = userTasks;
    }

    public void addUserTask(UserTask userTask){
        // The collection is created on the first add. A collection handed in through setUserTasks
        // is added to directly, so it must accept add.
        if(userTasks == null){
            userTasks = new ArrayList<UserTask>();
        }
        userTasks.add(userTask);
    }

    @Override
    public int hashCode()
    {
        // A null id hashes to -1, which matches equals treating two null ids as equal.
        int hc = -1;
        if(id != null){
            hc = id.hashCode();
        }
        return hc;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj){
            return true;
        }
        if(!(obj instanceof UserTaskGroup)){
            return false;
        }
        UserTaskGroup utg = (UserTaskGroup)obj;
        if(getId() == null ? utg.getId() == null : getId().equals(utg.getId())){
            return true;
        }
        return false;
    }

}
