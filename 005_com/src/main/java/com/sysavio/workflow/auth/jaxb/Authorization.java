package com.sysavio.workflow.auth.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}module" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "module"
})
@XmlRootElement(name = "authorization")
public class Authorization {

    // Root element holding the module list; required marks the element as mandatory in the schema,
    // but a document with no module elements still leaves this field null.
    @XmlElement(required = true)
    protected List<Authorization.Module> module;

    /**
     * Gets the value of the module property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the module property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getModule().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Authorization.Module }
     * 
     * 
     */
    public List<Authorization.Module> getModule() {
        // The list is created on first access, so callers never see null; an absent list and an
        // empty one look the same afterwards.
        if (module == null) {
            module = new ArrayList<Authorization.Module>();
        }
        // The live list is returned, so adding to it changes what gets marshalled.
        return this.module;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{}permission" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *       &lt;attribute name="name" use="required" type="{}anySimpleType" />
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "permission"
    })
    public static class Module {

        // Each module carries its permission elements here, in document order.
        @XmlElement(required = true)
        protected List<Authorization.Module.Permission> permission;
        // The name attribute is mandatory in the schema, yet getName() returns null on an object
        // built in code until setName() is called.
        @XmlAttribute(required = true)
        @XmlSchemaType(name = "anySimpleType")
        protected String name;
        @XmlAttribute
        @XmlSchemaType(name = "anySimpleType")
        protected String isExternal;
        @XmlAttribute
        @XmlSchemaType(name = "anySimpleType")
        protected String displayName;

        /**
         * Gets the value of the permission property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the permission property.
         * 
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getPermission().add(newItem);
         * </pre>
         * 
         * 
         * <p>Objects of the following type(s) are allowed in the list
         * {@link Authorization.Module.Permission }
         * 
         * 
         */
        public List<Authorization.Module.Permission> getPermission() {
            // Lazy creation here gives an unmarshalled module with no permission children an empty
            // list rather than null.
            if (permission == null) {
                permission = new ArrayList<Authorization.Module.Permission>();
            }
            return this.permission;
        }

        /**
         * Gets the value of the name property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getName() {
            return name;
        }

        /**
         * Sets the value of the name property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setName(String value) {
            this.name = value;
        }

        /**
         * Gets the value of the isExternal property.
         */
        public String getIsExternal() {
            return isExternal;
        }

        /**
         * Gets the value of the displayName property.
         */
        public String getDisplayName() {
            return displayName;
        }


        /**
         * <p>Java class for anonymous complex type.
         * 
         * <p>The following schema fragment specifies the expected content contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element ref="{}menu" maxOccurs="unbounded" minOccurs="0"/>
         *         &lt;element ref="{}action" maxOccurs="unbounded" minOccurs="0"/>
         *         &lt;element ref="{}section" maxOccurs="unbounded" minOccurs="0"/>
         *       &lt;/sequence>
         *       &lt;attribute name="name" use="required" type="{}anySimpleType" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "menu",
            "action",
            "section"
        })
        public static class Permission {

            // These three fields carry no @XmlElement, but field access still binds them to
            // elements of the same names. The propOrder above fixes their output order: all menus,
            // then all actions, then all sections.
            protected List<MenuType> menu;
            protected List<ActionType> action;
            protected List<SectionType> section;
            // Mandatory in the schema, like the module name, but never checked when an object is
            // built by hand.
            @XmlAttribute(required = true)
            @XmlSchemaType(name = "anySimpleType")
            protected String name;
            @XmlAttribute
            @XmlSchemaType(name = "anySimpleType")
            protected String displayName;

            /**
             * Gets the value of the menu property.
             * 
             * <p>This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the menu property.
             * 
             * <p>For example, to add a new item, do as follows:
             * <pre>
             *    getMenu().add(newItem);
             * </pre>
             * 
             * 
             * <p>Objects of the following type(s) are allowed in the list
             * {@link MenuType }
             * 
             * 
             */
            public List<MenuType> getMenu() {
                // Lazy creation keeps the result non-null even when the permission has no menu
                // elements, which minOccurs="0" allows.
                if (menu == null) {
                    menu = new ArrayList<MenuType>();
                }
                return this.menu;
            }

            /**
             * Gets the value of the action property.
             * 
             * <p>This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the action property.
             * 
             * <p>For example, to add a new item, do as follows:
             * <pre>
             *    getAction().add(newItem);
             * </pre>
             * 
             * 
             * <p>Objects of the following type(s) are allowed in the list
             * {@link ActionType }
             * 
             * 
             */
            public List<ActionType> getAction() {
                // Action elements are optional as well, so this list is often empty after
                // unmarshalling.
                if (action == null) {
                    action = new ArrayList<ActionType>();
                }
                return this.action;
            }

            /**
             * Gets the value of the section property.
             * 
             * <p>This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the section property.
             * 
             * <p>For example, to add a new item, do as follows:
             * <pre>
             *    getSection().add(newItem);
             * </pre>
             * 
             * 
             * <p>Objects of the following type(s) are allowed in the list
             * {@link SectionType }
             * 
             * 
             */
            public List<SectionType> getSection() {
                // Same rule as the menu and action lists: never null, possibly empty.
                if (section == null) {
                    section = new ArrayList<SectionType>();
                }
                return this.section;
            }

            /**
             * Gets the value of the name property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getName() {
                return name;
            }

            /**
             * Sets the value of the name property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setName(String value) {
                this.name = value;
            }

            /**
             * Gets the value of the displayName property.
             */
            public String getDisplayName() {
                return displayName;
            }

        }

    }

}
