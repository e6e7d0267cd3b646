/*
 * JAXB binding for a section element of the authorization file, carrying only its name.
 */
package com.sysavio.workflow.auth.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sectionType")
public class SectionType
{
  /**
   * Required attribute read directly into the field because of FIELD access.
   */
  @XmlAttribute(required = true)
  @XmlSchemaType(name="anySimpleType")
  protected String name;

  public String getName()
  {
    return this.name;
  }

  public void setName(String value) {
    this.name = value;
  }
}
