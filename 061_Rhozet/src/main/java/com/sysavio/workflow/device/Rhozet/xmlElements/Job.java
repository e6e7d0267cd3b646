package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * A job record of a JobListReply: the same data as a QueryInfo reply.
 */
public class Job extends QueryInfoReply
{
}
