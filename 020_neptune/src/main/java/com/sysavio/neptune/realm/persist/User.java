/*
 * JPA entity of a realm user, mapped to CMS_USER with a unique user name and linked to its roles
 * through the CMS_USERROLES join table. Named queries find users by name, email or external key,
 * those having an external key, or those holding a module permission through their roles. Identity
 * rests on the sequence-generated id; until it is assigned, equals and hashCode fall back to
 * object identity. Users sort by user name, with a missing name treated as empty.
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

import org.hibernate.annotations.Type;

/**
 * A user of the security realm and the roles assigned to it.
 */
@Entity
@Table(name = "CMS_USER", uniqueConstraints = {
    @UniqueConstraint(columnNames = {"USERNAME"})
})
@NamedQueries({
    // FindByPermission walks from user to roles to permissions to module; DISTINCT keeps a user
    // once when several of its roles carry the same permission.
    @NamedQuery(name = "User.FindAll", query = "SELECT u FROM User u"),
    @NamedQuery(name = "User.FindByUserName", query = "SELECT u FROM User u WHERE u.userName = :userName"),
    @NamedQuery(name = "User.FindByEmail", query = "SELECT u FROM User u WHERE u.email = :email"),
    @NamedQuery(name = "User.FindByExternalKey", query = "SELECT u FROM User u WHERE u.externalKey = :externalKey"),
    @NamedQuery(name = "User.FindExternal", query = "SELECT u FROM User u WHERE u.externalKey IS NOT NULL"),
    @NamedQuery(name = "User.FindByPermission", query = "SELECT DISTINCT u FROM User u, IN(u.roles) role, IN(role.permissions) permission WHERE permission.module.name = :moduleName AND permission.name = :permissionName")
})
public class User implements Serializable, Comparable<User> {
    private static final long serialVersionUID = 2610387459236714105L;

    private Long id;
    private String externalKey;
    private String userName;
    private String password;
    private String firstName;
    private String lastName;
    private String email;
    private boolean active = true;
    private Set<Role> roles;

    // JPA requires this no-argument constructor; it leaves name and password null but still starts
    // with an empty role set.
    public User() {
        this(null, null);
    }

    public User(String userName, String password) {
        setUserName(userName);
        setPassword(password);
        setRoles(null);
    }

    // Ids come from the CMS_USER_SEQ sequence, and allocationSize 20 lets the provider reserve ids
    // in blocks of 20 per sequence call.
    @Id
    @Column(name = "USERID")
    @SequenceGenerator(name="UserID Sequence Generator",
                   sequenceName="CMS_USER_SEQ",
                   allocationSize=20)
    @GeneratedValue(strategy=GenerationType.SEQUENCE,
                    generator="UserID Sequence Generator")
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

    // Built on each call from the current id and external key and mapped to no column; for an
    // unsaved user without an external key, isAssigned on it is false.
    @Transient
    public UserKey getUserKey() {
        return new UserKey(id, externalKey);
    }

    @Basic(optional = false)
    @Column(name = "USERNAME", unique = true, nullable = false)
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Column(name = "PASSWORD")
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Column(name = "FIRSTNAME")
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Column(name = "LASTNAME")
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Column(name = "EMAIL")
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    // Stored as 1 or 0, which is what the local authentication query compares with "1".
    @Column(name = "ACTIVE", nullable = false)
    @Type(type = "numeric_boolean")
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @ManyToMany
    @JoinTable(name = "CMS_USERROLES",
               joinColumns = @JoinColumn(name = "USERID", nullable = false),
               inverseJoinColumns = @JoinColumn(name = "ROLEID", nullable = false))
    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(Set<Role> roles) {
        // Null becomes an empty set, so callers can add to getRoles without a null check.
        if (roles == null) {
            roles = new HashSet<Role>();
        }
        this.roles = roles;
    }

    /**
     * Users sort by user name.
     */
    public int compareTo(User other) {
        // A null name compares as empty, so it sorts before any other name: null against "alice"
        // compares "" with "alice" and gives a negative result.
        String name = (userName == null) ? "" : userName;
        String otherName = (other.userName == null) ? "" : other.userName;
        return name.compareTo(otherName);
    }

    @Override
    public int hashCode() {
        // An unsaved user hashes by identity, like Role and Permission.
        if (this.id == null) {
            // The value changes once the id is assigned, for instance when the user is persisted.
            return super.hashCode();
        }
        // For id 3 this is 3 * 7 + 131 = 152.
        return (this.id.hashCode() * 7) + 131;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof User)) {
            return false;
        }
        User other = (User) obj;
        // Two unsaved users are equal only if they are the same object, and a saved user never
        // equals an unsaved one.
        if (this.id == null && other.id == null) {
            return super.equals(obj);
        }
        return this.id != null && this.id.equals(other.id);
    }
}
