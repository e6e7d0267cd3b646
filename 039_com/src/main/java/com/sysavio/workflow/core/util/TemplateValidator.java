/*
 * Checks a workflow template by visiting every node reachable through breadthFirstTraversal and
 * rejecting a null node or a node whose name is null or blank. Any exception raised during the
 * walk, including the validator's own, is rethrown as a single IllegalArgumentException with the
 * original as its cause.
 */
package com.sysavio.workflow.core.util;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.NodeVisitor;

import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.def.Node;

public class TemplateValidator {

  public static void noBrokenNodes(final WorkflowTemplate template) {
    try {
      template.breadthFirstTraversal(new NodeVisitor() {

        @Override
        public void visit(Node node) {
          TemplateValidator.notNull(node, "[Node is null]");
          TemplateValidator.notNull(node.getName(), "[Node name is empty]");
        }
      });
    } catch (Exception e) {
      // This wraps the specific "[Node is null]" or "[Node name is empty]" message, so callers see
      // the generic text and must read the cause for details.
      throw new IllegalArgumentException("Wrong definition in template, cannot parse all of nodes.", e);
    }
  }

  /**
   * Blankness is tested on toString(), so a name of only spaces fails like null.
   */
  private static void notNull(Object value, final String messagae) {
    if (value == null || StringUtils.isBlank(value.toString())) {
      throw new IllegalArgumentException(messagae);
    }
  }

}
