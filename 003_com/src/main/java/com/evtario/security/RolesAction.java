/*
 * Handles the role pages as a Struts action: execute picks an action name, runs one private
 * handler for it and turns the handler's boolean result into the success or failure forward. The
 * handlers load module area lists into the session, create a role from the submitted permission
 * map, copy an existing role into a new form for editing, or rewrite an existing role's
 * description and permissions. Handlers mostly report failure by adding message keys to the shared
 * ActionErrors and returning false. updateRole can also return false with none added, which
 * execute shows as the perform-task message.
 */
package com.evtario.security;

import com.evtario.action.N2bbAction;
import com.evtario.user.UserBean;
import com.sysavio.workflow.auth.ACLEntry;
import com.sysavio.workflow.auth.AuthorizationManager;
import com.sysavio.workflow.auth.IAuthorizationManager;
import com.sysavio.workflow.auth.Permission;
import com.sysavio.workflow.auth.Role;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * This class handles all the action from roles jsp
 */
public final class RolesAction extends N2bbAction
{

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception
    {

        String defaultAction = "add";
        HttpSession session = request.getSession();
        String action = request.getParameter("actionType");

        // A request attribute takes precedence over the actionType parameter; the failed update
        // branch below sets this attribute to edit.
        if (request.getAttribute("actionType") != null)
        {
            action = (String) request.getAttribute("actionType");
        }

        // A missing or empty action falls back to add, so a bare request only loads the module
        // areas.
        if (action == null || action.equals(""))
            action = defaultAction;

        n2bbLog.debug("action... " + action);

        ActionErrors errors = new ActionErrors();

        // Remains the forward for any action other than add, save, edit or update, and for an
        // exception thrown outside the handlers.
        ActionForward fwd = mapping.findForward("home");

        try
        {
            // The cast runs for every action, even add and edit which do not use rf, so a form of
            // another type ends in the catch below with error.other and the home forward.
            RoleForm rf = (RoleForm) form;

            if (action.equals("add"))
            {
                if (addRole(errors, session))
                {
                    fwd = mapping.findForward("success");
                }
                else
                {
                    fwd = mapping.findForward("failure");
                }

            }
            else if (action.equals("save"))
            {
                // Success returns at once with a save marker attribute; a failure falls through to
                // the error saving after the try.
                if (saveRole(errors, rf))
                {
                    request.setAttribute("save", "save");
                    return mapping.findForward("success");
                }
                else
                {
                    fwd = mapping.findForward("failure");
                }

            }
            else if (action.equals("edit"))
            {
                // editRole passes the posted form along only as a fallback source of the role
                // name.
                if (editRole(errors, session, request, form))
                {
                    request.setAttribute("TabbedModify", "TabbedModify");
                    fwd = mapping.findForward("success");
                }
                else
                {
                    fwd = mapping.findForward("failure");
                }

            }
            else if (action.equals("update"))
            {
                if (updateRole(errors, rf))
                {
                    request.setAttribute("update", "update");
                    return mapping.findForward("success");
                }
                else
                {
                    // A failed update shows the errors that updateRole added, or the perform-task
                    // message when it returned false without adding any.
                    if (!errors.isEmpty())
                    {
                        saveErrors(request, errors);
                    }
                    else
                    {
                        ActionMessages actionMessages =new ActionMessages();
                        actionMessages.add("role.permissions.performTask.required", new ActionMessage("role.permissions.performTask.required", true));
                        saveMessages(request, actionMessages);
                    }
                    // Marks the failure as an edit, and because the attribute outranks the
                    // parameter above, any later pass through execute in this request runs
                    // editRole.
                    request.setAttribute("actionType","edit");
                    return mapping.findForward("failure");
                }

            }
        }
        catch (Exception e)
        {
            n2bbLog.error("exception - message... " + e.getMessage(), e);
            // Only exceptions from the dispatch itself land here, since each handler catches its
            // own and returns false.
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
        }

        if (!errors.isEmpty())
        {
            saveErrors(request, errors);
        }

        return fwd;


    }

    /**
     * This method set the list of permission of each module area
     *
     * @param errors
     * @param session
     * @return true if succeed
     *         false if failed
     */
    private boolean addRole(ActionErrors errors, HttpSession session)
    {
        n2bbLog.debug("enter");

        try
        {
            // Fetched fresh on each add and kept in the session, so the lists outlive this
            // request.
            session.setAttribute("moduleAreaLists", SecurityManager.getInstance().getModuleAreaLists());

            return true;
        }
        catch (Exception e)
        {
            // Two keys are added on failure, a handler-specific one followed by the generic
            // error.other, the same pattern the other handlers use.
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.roleAction.add"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
            n2bbLog.error(e.getMessage(), e);
            return false;
        }

    }

    /**
     * This method saves the role information.
     *
     * @param errors
     * @param form
     * @return true if succeed
     *         false if failed
     */
    private boolean saveRole(ActionErrors errors, RoleForm form)
    {
        n2bbLog.debug("enter");

        try
        {
            IAuthorizationManager authorizationManager = AuthorizationManager.getInstance();

            Map<String, String> permissionsMap = form.getPermissionMap();

            n2bbLog.debug("Permissions Map -->" + permissionsMap);

            n2bbLog.debug("Role Name-->" + form.getN2RoleName() + ":: Description--->" + form.getDescription());

            // Only the map values are used, each parsed as a permission id, and the keys are
            // ignored; for example {"a":"12","b":"7"} gives the new role ACL entries for
            // permissions 12 and 7, and an empty map creates a role with no permissions.
            Role role = new Role(form.getN2RoleName(), form.getDescription());

            Set permissions = permissionsMap.entrySet();
            Iterator iter = permissions.iterator();

            while (iter.hasNext())
            {
                Map.Entry element = (Map.Entry) iter.next();

                // A value that is not a number throws NumberFormatException, which aborts the save
                // before createRole is reached.
                role.addACL(new ACLEntry(role, new Permission(Long.parseLong(element.getValue().toString()))));
            }

            // The role is created only after its whole ACL is built, so a failure above creates
            // nothing.
            authorizationManager.createRole(role);

            return true;
        }
        catch (Exception e)
        {
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.roleAction.save"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
            n2bbLog.error(e.getMessage(), e);
            return false;
        }

    }

    /**
     * This method retrieves the information of the role to be edited.
     *
     * @param errors
     * @param session
     * @param request
     * @param actionForm
     * @return true if succeed
     *         false if failed
     */
    private boolean editRole(ActionErrors errors, HttpSession session, HttpServletRequest request, ActionForm actionForm)
    {
        n2bbLog.debug("enter");

        try
        {

            // The request parameter is tried first, and the posted form's name is the fallback
            // when the parameter is absent.
            String n2RoleName = (String) request.getParameter("n2RoleName");

            n2bbLog.debug("role name... " + n2RoleName);

            if (n2RoleName == null)
            {
                n2RoleName = ((RoleForm) actionForm).getN2RoleName();
            }

            // Failures while loading the role add only error.roleAction.edit; failures in the
            // outer block, such as a form that is not a RoleForm, also add error.other.
            try
            {
                IAuthorizationManager authorizationManager = AuthorizationManager.getInstance();

                Role role = authorizationManager.getRole(n2RoleName);

                // The array is sized to the ACL and filled in the set's iteration order, one
                // permission id string per entry.
                String permissions[] = new String[role.getACL().size()];
                n2bbLog.debug("The permissions size --->" + role.getACL().size());
                Iterator<ACLEntry> aclEntryIterator = role.getACL().iterator();
                int count = 0;

                while (aclEntryIterator.hasNext())
                {
                    permissions[count++] = String.valueOf(((ACLEntry) aclEntryIterator.next()).getPermission().getId());
                }

                // A new RoleForm is filled and stored as the roleForm request attribute; the form
                // passed in is only read for the name.
                RoleForm form = new RoleForm();

                form.setN2RoleName(role.getName());
                form.setDescription(role.getDescription());
                form.setPermissions(permissions);
                form.setAction("edit");

                SecurityManager securityManager = SecurityManager.getInstance();
                // The role's users come from SecurityManager, looked up by role name.
                form.setUsers(securityManager.getUserData(role.getName()));

                request.setAttribute("roleForm", form);
                return true;
            }
            catch (Exception e)
            {
                errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.roleAction.edit"));
                n2bbLog.error("failed to get role exception - message... " + e.getMessage(), e);
                return false;
            }
        }
        catch (Exception e)
        {
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.roleAction.edit"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
            n2bbLog.error(e.getMessage(), e);
            return false;
        }

    }

    /**
     * This method updates the information of the role.
     *
     * @param errors
     * @param form
     * @return true if succeed
     *         false if failed
     */
    private boolean updateRole(ActionErrors errors, RoleForm form)
    {
        n2bbLog.debug("enter");

        try
        {
            ResourceManagement resourceManager = ResourceManager.getInstance();
            IAuthorizationManager authorizationManager = AuthorizationManager.getInstance();
            SecurityManager securityManager = SecurityManager.getInstance();
            // The stored role is loaded by name and changed in place; the form supplies only the
            // new description and the permission ids.
            Role role = authorizationManager.getRole(form.getN2RoleName());
            role.setDescription(form.getDescription());
            Set<ACLEntry> setACLEntries = role.getACL();
            long performTaskId = 0l;

            // Finds the id of the role's current permission named Perform Task, compared
            // case-insensitively; performTaskId stays 0 when the role lacks it.
            for (ACLEntry entry : setACLEntries)
            {
                if (entry.getPermission().getName().equalsIgnoreCase("Perform Task"))
                {
                    performTaskId = entry.getPermission().getId();
                    break;
                }
            }

            // Clearing must come after the search above, which reads the old entries; if the check
            // below returns false, updateRole is never called, so nothing is stored.
            role.getACL().clear();

            n2bbLog.debug("Permission IDs-->");

            Map<String, String> permissionsMap = form.getPermissionMap();

            boolean performTaskPermissionStatus = false;
            boolean isResourceExists = false;

            // The check applies only when the role already held Perform Task and at least one of
            // its users has a resource in the ResourceManager.
            if (performTaskId!=0l)
            {
                Set<UserBean> users = securityManager.getUserData(role.getName());
                for (UserBean user : users)
                {
                    if (resourceManager.getResourceByUser(user.getUserName()) != null)
                    {
                        isResourceExists = true;
                        break;
                    }
                }

                if (isResourceExists)
                {
                    for (Map.Entry<String, String> entry : permissionsMap.entrySet())
                    {
                        // Worked case: with Perform Task id 5 and a user holding a resource,
                        // submitted values 3 and 5 pass, while a submission of only 3 returns
                        // false.
                        if (Long.parseLong(entry.getValue().toString()) == performTaskId)
                        {
                            performTaskPermissionStatus = true;
                            break;
                        }
                    }
                    if (!performTaskPermissionStatus)
                    {
                        // Returns false without adding errors; execute reads the empty error list
                        // as the performTask message.
                        return false;
                    }
                }
            }

            n2bbLog.debug("Permissions Map -->" + permissionsMap);

            n2bbLog.debug("Role Name-->" + form.getN2RoleName() + ":: Description--->" + form.getDescription());

            Set permissions = permissionsMap.entrySet();
            Iterator iter = permissions.iterator();

            while (iter.hasNext())
            {
                Map.Entry element = (Map.Entry) iter.next();

                // The ACL is rebuilt from the submitted values exactly as in saveRole, then stored
                // through updateRole.
                role.addACL(new ACLEntry(role, new Permission(Long.parseLong(element.getValue().toString()))));
            }
            authorizationManager.updateRole(role);

            return true;
        }
        catch (Exception e)
        {
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.roleAction.update"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
            n2bbLog.error(e.getMessage(), e);
            return false;
        }

    }

}
