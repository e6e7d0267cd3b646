package com.evtario.web.help;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The help of one product: its name, version and the paths of its help documents.
 */
public class HelpBean implements Serializable {
  private static final long serialVersionUID = 1L;

  private String name;
  private String version;
  private List docs = new ArrayList();

  public HelpBean(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public List getDocs() {
    return docs;
  }

  public void addDoc(String doc) {
    docs.add(doc);
  }
}
