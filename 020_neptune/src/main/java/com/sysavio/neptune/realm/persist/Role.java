/*
 * Maps a named role to CMS_ROLE and links it many-to-many to Permission entities through the
 * CMS_ROLEPERMISSIONS join table. Beyond the stored columns it carries two derived values: a user
 * count computed by the database when the role is loaded, and a transient set of inherited
 * permissions filled in by callers. The named queries look roles up by name, by external key or by
 * a permission they hold. As with Permission, identity rests on the generated id once it exists.
 */
package com.sysavio.neptune.realm.persist;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Formula;

/**
 * A role is a named grouping of permissions.
 *
 */
@Entity
@Table(name = "CMS_ROLE", uniqueConstraints = {
    @UniqueConstraint(columnNames = {"ROLE_NAME"})
})

@NamedQueries({
    // Role.FindByPermissionId joins each role to its permission set with IN(...), so it returns
    // every role holding the permission whose id is given.
    @NamedQuery(name = "Role.FindAll", query = "SELECT target FROM Role target"),
    @NamedQuery(name = "Role.FindByExternalKey", query = "SELECT role FROM Role role WHERE role.externalKey = :externalKey"),
    @NamedQuery(name = "Role.FindByName", query = "SELECT role FROM Role role WHERE role.name = :roleName"),    
    @NamedQuery(name = "Role.FindByPermissionId", query = "SELECT role FROM Role role, IN(role.permissions) permission WHERE permission.id = :permissionId")
})
public class Role implements Serializable {
    /** Serial version uid. */
    private static final long serialVersionUID = -5280419703149451624L;

    /** ID. */
    private Long id;
    
    /** External key. */
    private String externalKey;
    
    /** Name. Unique among all roles. */
    private String name;
    
    /** A description of the role. */
    private String description;

    /** User count. */
    private Integer userCount;
    
    /** List of permissions. */
    private Set<Permission> permissions;
    
    /** A list of inherited permissions resolved from the base permissions. */
    private Set<Permission> inheritedPermissions;

    /**
     * Default constructor.
     * 
     */
    public Role() {
        this(null, null, null);
    }
    
    /**
     * Constructor.
     * 
     * @param name The name of the role.
     * @param description The description of the role.
     */
    public Role(String name, String description) {
        this(name, description, null);
    }
    
    /**
     * Constructor.
     * 
     * @param name The name of the role.
     * @param description The description of the role.
     * @param permissions The initial list of permissions.
     */
    public Role(String name, String description, Set<Permission> permissions) {
        setName(name);
        setDescription(description);
        setPermissions(permissions);
        // Starts the transient inherited set empty so callers can add to it without a null check.
        setInheritedPermissions(null);
    }

    @Id
    @Column(name = "ROLEID")
    @SequenceGenerator(name="RoleID Sequence Generator", 
	               sequenceName="CMS_ROLE_SEQ",
	               allocationSize=20) 
    @GeneratedValue(strategy=GenerationType.SEQUENCE, 
                    generator="RoleID Sequence Generator")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "EXTERNALKEY")
    public String getExternalKey() {
        return externalKey;
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    // Not mapped; a new RoleKey is built on each call from the current id and external key, so
    // later changes to the role are not reflected in keys already handed out.
    @Transient
    public RoleKey getRoleKey() {
        return new RoleKey(id, externalKey);
    }
    
    @Basic(optional = false)
    @Column(name = "ROLE_NAME", unique = true, nullable = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "DESCRIPTION")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // Hibernate evaluates this subquery when the role is loaded, counting the CMS_USERROLES rows
    // with this ROLEID; the value is not written back, and a role that was not loaded from the
    // database keeps whatever setUserCount last stored.
    @Formula("(SELECT COUNT(1) FROM CMS_USERROLES userRole WHERE userRole.ROLEID = ROLEID)")
    public Integer getUserCount() {
        return this.userCount;
    }

    public void setUserCount(Integer userCount) {
        this.userCount = userCount;
    }
    
    @ManyToMany
    @JoinTable(name = "CMS_ROLEPERMISSIONS", 
               joinColumns = @JoinColumn(name = "ROLEID", nullable = false), 
               inverseJoinColumns = @JoinColumn(name = "PERMISSIONID", nullable = false))
    public Set<Permission> getPermissions() {
        return permissions;
    }
    
    // Null becomes an empty HashSet, so getPermissions returns a set rather than null, whether the
    // value came from a constructor or from the persistence provider.
    public void setPermissions(Set<Permission> permissions) {
        if(permissions == null) {
            permissions = new HashSet<Permission>();
        }
        
        this.permissions = permissions;
    }

    @Transient
    public Set<Permission> getInheritedPermissions() {
        return this.inheritedPermissions;
    }

    public void setInheritedPermissions(Set<Permission> permissions) {
        if(permissions == null) {
            permissions = new HashSet<Permission>();
        }
        
        this.inheritedPermissions = permissions;        
    }
    
    // Identity hash while unsaved, then id-based, e.g. id 2 gives 2*5+233 = 243.
    @Override
    public int hashCode() {
        int hashCode = 0;
        if(this.id == null) {
            hashCode = super.hashCode();
        }
        else {
            hashCode = (this.id.hashCode() * 5) + 233;
        }

        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Role)) {
            return false;
        }

        Role other = (Role)obj;

        // Unsaved roles compare by object identity, and an unsaved role never equals a saved one.
        if(this.id == null && other.id == null) {
            return super.equals(obj);
        }

        return this.id != null && this.id.equals(other.id);
    }
}
