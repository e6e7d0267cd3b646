/*
 * Contract for a serializable source of token ids, with queryId returning a long id.
 */
package com.sysavio.workflow.core.entity;

import java.io.Serializable;

public interface ITokenIdGenerator extends Serializable {
    long queryId();
}
