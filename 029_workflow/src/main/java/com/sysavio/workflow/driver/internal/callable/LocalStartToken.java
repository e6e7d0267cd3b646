/*
 * StartToken marked with DistributedLocalCallable. It only forwards the token to StartToken and
 * adds no behaviour of its own.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.ericsson.cms.neptune.cluster.task.DistributedLocalCallable;
import com.sysavio.workflow.core.CustomToken;

public class LocalStartToken extends StartToken implements DistributedLocalCallable<CustomToken> {

  private static final long serialVersionUID = -2802810956599087841L;

  public LocalStartToken(CustomToken token) {
      super(token);
  }

}
