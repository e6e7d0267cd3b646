package com.sysavio.neptune.realm.persist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cascade;

/**
 * 
 * The Module represents a grouping of permissions that describe what a group under that module can do and manage.
 *
 */
@Entity
@Table(name = "CMS_MODULE", uniqueConstraints = {
    @UniqueConstraint(columnNames = {"MODULENAME"}),
    @UniqueConstraint(columnNames = {"DISPLAYNAME"})
})


@NamedQueries({
    @NamedQuery(name = "Module.FindByName", query = "SELECT module FROM Module module WHERE module.name = :name"),
    @NamedQuery(name = "Module.FindAll", query = "SELECT module FROM Module module"),
    @NamedQuery(name = "Module.FindAllOrderByDisplayName", query = "SELECT module FROM Module module ORDER BY module.displayName")
})

public class Module implements Serializable {
    /** Serial version id */
    private static final long serialVersionUID = -7960347958825347186L;
    
    /** ID */
    private Long id;

    /** Name. All Modules must have a unique name. */
    private String name;
    
    /** Display Name. All Modules must have a unique Display name. */
    private String displayName;

    /** Display Key to translate DisplayName to more than one language. */
    private String displayKey;

    /** Name of class to provide permission details. */
    private String providerClassName;

    /** A collection of Permissions specific to the module. */
    private List<Permission> permissions;

    /**
     * Default constructor.
     */
    public Module() {
        this(null, null);
    }
    
    /**
     * Constructor.
     * 
     * @param name The name of the module.
     * @param displayName The display name of the module.
     */
    public Module(String name, String displayName) {
        this(name, displayName, null);
    }

    /**
     * Constructor.
     * 
     * @param name The name of the module.
     * @param displayName The display name of the module.
     * @param permissions The list of permissions the module contains.
     */
    public Module(String name, String displayName, List<Permission> permissions) {
        setName(name);
        setDisplayName(displayName);
        setPermissionList(permissions);
    }

    @Id
    @Column(name = "MODULEID")
    @SequenceGenerator(name="ModuleID Sequence Generator", 
	               sequenceName="CMS_MODULE_SEQ",
	               allocationSize=20) 
    @GeneratedValue(strategy=GenerationType.SEQUENCE, 
                    generator="ModuleID Sequence Generator")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // Name and display name are each unique across all modules and may not be null, so two modules
    // with the same name cannot both be saved.
    @Basic(optional = false)
    @Column(name = "MODULENAME", nullable = false, unique = true)
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    @Basic(optional = false)
    @Column(name = "DISPLAYNAME", unique = true, nullable = false)
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    @Transient
    public String getDisplayKey() {
        return displayKey;
    }

    public void setDisplayKey(String displayKey) {
        this.displayKey = displayKey;
    }

    @Transient
    public String getProviderClassName() {
        return providerClassName;
    }

    public void setProviderClassName(String providerClassName) {
        this.providerClassName = providerClassName;
    }

    // This side is the inverse of Permission.getModule, so each permission's module, not this
    // list, sets MODULEID. Permissions are cascaded on persist, merge and remove, and orphans are
    // deleted. The list is reloaded in ORDERNUMBER order.
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REMOVE}, mappedBy = "module")
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @OrderBy("order")
    protected List<Permission> getPermissionList() {
        return permissions;
    }
    
    protected void setPermissionList(List<Permission> permissions) {
        // A null list becomes an empty one, so add and remove never meet a null list, even for the
        // default constructor.
        if(permissions == null) {
            // Set to an empty list.
            permissions = new ArrayList<Permission>();
        }
        
        this.permissions = permissions;
    }
    
    /**
     * Get the list of permissions.  This method will make a new list of the 
     * permissions to prevent the underlying list from being compromised.
     *
     * @return The list of permissions. The order of the permissions is based 
     * on a <code>getOrder</code> method of a permission.
     */
    @Transient
    public List<Permission> getPermissions() {
            // Callers get a copy. Changing it does not change the module; use addPermission and
            // removePermission instead.
            return new ArrayList<Permission>(permissions);
    }

    /**
     * Add a permission to the module.
     * 
     * This method will set the specified permission's module to this 
     * instance.
     * 
     * @param permission The permission to add.
     */
    public void addPermission(Permission permission) {
            addPermission(permission, permissions.size());
    }

    /**
     * Add a permission to the module.  The permission is always appended to
     * the end of the permission list.
     *
     * @param permission The permission to add
     * @param order The order of the permission list.  The order must be between
     * 0 and the number of permissions.
     *
     * @exception IllegalArgumentException Will be thrown if the order is not 
     * between 0 and the number of permissions.
     */
    public void addPermission(Permission permission, int order) {
            int permissionCount = this.permissions.size();
            // Valid orders run from 0 to the current count inclusive. With 3 permissions, 0 to 3
            // pass and 4 throws.
            if(order < 0 || order > permissionCount) {
                String msg = "The permission order must a number between 0 and " +
                             "the number of permissions(" + permissionCount + "), " +
                             "invalid value: " + order + " specified.";
                
                throw new IllegalArgumentException(msg);
            }
            
            order = this.permissions.size();
            // The permission holds the foreign key and its module may not be null, so this must be
            // set or the save fails.
            permission.setModule(this);
            this.permissions.add(permission);
            // Renumbers every permission to its list index so ORDERNUMBER matches the list and
            // reloads in the same order.
            updatePermissionOrder();
    }

    /**
     * Removed the permission and return it.
     * <p>
     * This method will remove any reference the permission has to this
     * module.
     * 
     * @param permission The permission to remove.
     * 
     * @return The permission removed from the module.  If the permission was not
     * in this module, this method will return null.
     */
    public Permission removePermission(Permission permission) {
            Permission internalPermission = null;
            // Lookup uses Permission.equals: by id once saved, by identity before.
            int index = this.permissions.indexOf(permission);
            if(index != -1) {
                internalPermission = this.permissions.remove(index);
                // The permission is cut loose from the module and marked unordered. The
                // delete-orphan cascade then governs whether its row is kept.
                internalPermission.setModule(null);
                internalPermission.setOrder(-1);
                // Closes the gap left behind. Removing b from [a=0, b=1, c=2] leaves [a=0, c=1].
                updatePermissionOrder();
            }
            return internalPermission;
    }
    
    /**
     * Remove all permissions from the module.
     */
    public void removeAllPermissions() {
        // Remove all references to the module from the permissions
        // prior to clearing the list.
        for(Permission permission : this.permissions) {
            // Each permission drops its module link and order before the list is emptied.
            permission.setModule(null);
            // Set the order to invalid.
	    permission.setOrder(-1);
        }

	this.permissions.clear();
    }

    /**
     * Update the permission order.
     */
    protected void updatePermissionOrder() {
            for(int index = 0; index < this.permissions.size(); index++) {
                this.permissions.get(index).setOrder(index);
            }
    }

    @Override
    public int hashCode() {
            int hashCode = 0;
            // An unsaved module hashes by identity, and its hash changes once an id is assigned.
            // Do not keep one in a hash-based collection across a save.
            if(this.id == null) {
                hashCode = super.hashCode();
            }
            else {
                // For id 5 this gives 5*3+67 = 82.
                hashCode = (this.id.hashCode() * 3) + 67;
            }

            return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
            if (!(obj instanceof Module)) {
                return false;
            }

            Module other = (Module)obj;

            // Two unsaved modules are equal only if they are the same instance.
            if(this.id == null && other.id == null) {
                return super.equals(obj);
            }

            // A saved and an unsaved module are never equal.
            return this.id != null && this.id.equals(other.id);
    }
}
