/*
 * JAXB binding for an action element of the authorization file, carrying only its URL.
 */
package com.sysavio.workflow.auth.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "actionType")
public class ActionType
{
  /**
   * Required attribute read directly into the field because of FIELD access.
   */
  @XmlAttribute(required = true)
  @XmlSchemaType(name="anySimpleType")
  protected String url;

  public String getUrl()
  {
    return this.url;
  }

  public void setUrl(String value) {
    this.url = value;
  }
}
