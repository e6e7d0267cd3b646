/*
 * Produces IRateLimiter instances through its single create method.
 */
package com.sysavio.workflow.process.ratelimiter;

@FunctionalInterface
public interface IRateLimiterFactory {
    IRateLimiter create();
}
