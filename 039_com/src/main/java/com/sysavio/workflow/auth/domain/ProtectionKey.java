package com.sysavio.workflow.auth.domain;

import java.io.Serializable;

/**
 * Represents a protection key object. A protection key object is used to protect
 * the passed through objects, by giving reference to the protection key, allowed
 * roles to define access rights.
 */
public class ProtectionKey implements Serializable
{

   private static final long serialVersionUID = 5849899475296447976L;

   /**
    * Leaves the id at -1 and the name empty, so this key compares by identity until an id is set.
    */
   public ProtectionKey()
   {
   }

   /**
    * Creates a protection key object by the given id.
    * 
    * @param id
    *           Protection key object with the given id.
    */
   public ProtectionKey(int id)
   {
      this.id = id;
   }

   /**
    * Creates a protection key object by the given name. This
    * constructor is used, if the protection key object is transient, and not
    * known.
    * 
    * @param protectionKey
    *           Name of the protection key.
    */
   public ProtectionKey(String protectionKey)
   {
      // A key built from a name keeps id -1; the name plays no part in equals or hashCode.
      this.name = protectionKey;
   }

   // =======================================================
   // Getters and Setters..
   // =======================================================

   /**
    * Returns the id of the protection key.
    * 
    * @return Returns the id of the protection key.
    */
   public int getId()
   {
      return id;
   }

   /**
    * Sets the id of the protection key.
    * 
    * @param id
    *           Sets the id of the protection key.
    */
   public void setId(int id)
   {
      this.id = id;
   }

   /**
    * Returns the name of the protection key.
    * 
    * @return Returns the name of the protection key.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Sets the name of the protection key.
    * 
    * @param protectionKey
    *           Sets the name of the protection key.
    */
   public void setName(String protectionKey)
   {
      this.name = protectionKey;
   }

   // =======================================================
   // Members..
   // =======================================================

   /** The id of the protection key. */
   private int id = -1;

   /** The protection key. */
   private String name = "";

   // =======================================================
   // Methods from 'Object'
   // =======================================================

   private static final int HASHCODE_MULTIPLICATION_FACTOR = 11;
   private static final int HASHCODE_ADDITION_FACTOR = 731;

   /**
    * Returns the <code>hashCode</code> value of this object.
    * 
    * @return The object's hash code. This is the object's id multiplied with a
    *         specific factor and added with another factor.
    */
   @Override
   public int hashCode()
   {
      // Example: id 3 gives 3 * 11 + 731 = 764. Changing the id with setId changes the hash, so a
      // key held in a hash-based set should not get a new id.
      int result = id * HASHCODE_MULTIPLICATION_FACTOR + HASHCODE_ADDITION_FACTOR;
      // An id of -1 marks a key without an id; such keys use identity hashing, matching the
      // identity fallback in equals.
      if (id == -1)
      {
         result = super.hashCode();
      }

      return result;
   }

   /**
    * Indicates whether the ProtectionKey objects are the same. Two ProtectionKeys
    * are the same if their ids match.
    * 
    * @param obj
    *           Indicates which ProtectionKey object is compared to this one.
    * @return True if the ProtectionKey objects are the same, false otherwise.
    */
   @Override
   public boolean equals(final Object obj)
   {
      if (obj instanceof ProtectionKey)
      {
         ProtectionKey pkObj = (ProtectionKey) obj;
         // If either side still has id -1, only the same instance is equal, so two keys without
         // ids but with the same name differ.
         if ((pkObj.getId() == -1) || (this.getId() == -1))
         {
            return super.equals(obj);
         }
         if (pkObj.getId() == this.getId())
         {
            return true;
         }
         return false;
      }
      return false;
   }
}
