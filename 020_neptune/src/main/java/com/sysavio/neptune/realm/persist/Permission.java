/*
 * Maps one permission of a module to CMS_PERMISSION, where a name and a display name each need to
 * be unique only within the same MODULEID. Module, in the same package, owns the ordering: it sets
 * the module link and renumbers order when permissions are added or removed, and its permission
 * list is sorted on this order. Equality and hashing rest on the generated id once it exists.
 */
package com.sysavio.neptune.realm.persist;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * The Permission represents an association of a resource to part of a module.
 *
 */
@Entity
@Table(name = "CMS_PERMISSION", uniqueConstraints = {
        @UniqueConstraint(columnNames = {"MODULEID", "PERMISSIONNAME"}),
        @UniqueConstraint(columnNames = {"MODULEID", "DISPLAYNAME"})
})
public class Permission implements Serializable {
    /**
     * Generated serial version id.
     */
    private static final long serialVersionUID = -8478891288123760588L;

    /** ID */
    private Long id;

    /** The name of the permission.  Unique within its module. */
    private String name;
    
    /** Display Name. */
    private String displayName;
    
    /** The module that the permission is associated with. */
    private Module module;
    
    /** The permission order that the permission is displayed. */
    private int order = -1;

    /**
     * Default constructor.
     */
    public Permission() {
        this(null, null);
    }
    
    /**
     * Constructor.
     * 
     * @param name The name of the permission.
     * @param displayName The display name of the permission.
     */
    public Permission(String name, String displayName) {
        setName(name);
        setDisplayName(displayName);
    }

    @Id
    @Column(name = "PERMISSIONID")
    @SequenceGenerator(name="PermissionID Sequence Generator", 
	               sequenceName="CMS_PERMISSION_SEQ",
	               allocationSize=20) 
    @GeneratedValue(strategy=GenerationType.SEQUENCE, 
                    generator="PermissionID Sequence Generator")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Basic(optional = false)
    @Column(name = "PERMISSIONNAME", nullable = true)
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    @Basic(optional = false)
    @Column(name = "DISPLAYNAME", nullable = false)
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Basic(optional = false)
    @Column(nullable = false, name = "ORDERNUMBER")
    public int getOrder() {
        return order;
    }

    // Protected so that only this class, subclasses and package classes such as Module can
    // renumber; -1 marks a permission that is not placed in any module.
    protected void setOrder(int order) {
        this.order = order;
    }

    // Required by the mapping, so a permission needs a module before it is persisted, normally set
    // through Module.addPermission.
    @ManyToOne(optional = false)
    @JoinColumn(name = "MODULEID", referencedColumnName = "MODULEID", nullable = false)
    public Module getModule() {
        return this.module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    // Before an id is assigned the identity hash is used; afterwards the id decides, e.g. id 4
    // gives 4*5+29 = 49, so the hash changes when the entity is first saved.
    @Override
    public int hashCode() {
        int hashCode = 0;
        if(this.id == null) {
            hashCode = super.hashCode();
        }
        else {
            hashCode = (this.id.hashCode() * 5) + 29;
        }

        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Permission)) {
            return false;
        }

        Permission other = (Permission)obj;

        // Two unsaved permissions are equal only if they are the same object, and an unsaved
        // permission never equals a saved one.
        if(this.id == null && other.id == null) {
            return super.equals(obj);
        }

        return this.id != null && this.id.equals(other.id);
    }
}
