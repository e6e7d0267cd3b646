/*
 * Holds the jPDL parse problems raised while reading a workflow template, along with the name and
 * version of that template, which callers set after construction. Problems at levels 1 and 2 feed
 * toString and getErroProblemMessage. Level-2 problems that name a resource are reported as
 * unresolved references.
 */
package com.sysavio.workflow.driver.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jbpm.jpdl.JpdlException;
import org.jbpm.jpdl.xml.Problem;

public class TemplateReaderException extends JpdlException {

  private String templateName;
  
  private int version;
  
  private static final long serialVersionUID = 2114765932418405999L;

  public TemplateReaderException(List<Problem> problems) {
    super(problems);
  }

  public TemplateReaderException(String message, Throwable cause) {
    super(message, cause);
  }
  
  public TemplateReaderException(String message) {
    super(message);
  }

  /**
   * Rebuilds the whole reference list on every call, so the cost grows with the number of
   * problems.
   */
  public boolean hasUnresolvedReferences() {
    return !getUnresolvedReferences().isEmpty();
  }

  public List<String> getUnresolvedReferences() {
    List<String> unResolved = Lists.newArrayList();
    Iterator iter = problems.iterator();
    while (iter.hasNext()) {
      Problem problem = (Problem)iter.next();
      // A level-2 problem with a null resource is skipped, so the list never holds null entries.
      if (problem.getLevel() == 2 && problem.getResource() != null)
        unResolved.add(problem.getResource());
    }
    return unResolved;
  }

  public String toString() {
    String s = getClass().getName();
    // Starts with a line separator so that the class name and each kept problem fall on separate
    // lines.
    String message = System.getProperty("line.separator");
    Iterator iter = problems.iterator();
    while (iter.hasNext()) {
      Problem problem = (Problem)iter.next();
      if (problem.getLevel() != 2 && problem.getLevel() != 1) continue;
      message = message + problem + System.getProperty("line.separator");
    }
    s = s + ": " + message;
    return s;
  }

  public String getTemplateName() {
    return templateName;
  }

  public void setTemplateName(String templateName) {
    this.templateName = templateName;
  }

  public int getTemplateVersion() {
    return version;
  }

  public void setTemplateVersion(int version) {
    this.version = version;
  }

  /**
   * A whitespace-only name, or a version of zero or less, counts as incomplete. The version stays
   * 0 until setTemplateVersion is called.
   */
  public boolean hasTemplateFullName(){
    return (StringUtils.isNotBlank(getTemplateName())) && getTemplateVersion()>0;
  }

  public String getErroProblemMessage(){
    List<String> errors = new ArrayList<String>();
    for (Object object : problems) {
      Problem problem = (Problem)object;
      if(problem.getLevel() == 2 ||problem.getLevel() == 1) {
        errors.add(problem.getDescription());
      }
    }

    // Returns an empty string, never null, when no level-1 or level-2 problem exists. Descriptions
    // are joined with a bare comma, for example "a,b".
    return errors.isEmpty()?"":StringUtils.join(errors, ",");
  }
}
