package com.sysavio.workflow.resourcemanager.util;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementInternal;

import org.apache.log4j.Logger;

/**
 * Writes resource and resource group failure metrics to the log.
 *
 */
public class ResourceFailureLogWriter
{

  /**
   * Each line reads "application-metrics.workflow.<kind>.<name>.Failure 1 <millis>". For example,
   * group "G" at 1000 gives "application-metrics.workflow.resource_group_failure.G.Failure 1
   * 1000".
   */
  private static final String LOG_FORMAT = "application-metrics.workflow.%s.%s.Failure 1 %d";

  private static final Logger LOGGER = Logger.getLogger(ResourceFailureLogWriter.class);

  /**
   * Static initialisation calls getInstance, so the instance already exists once the class is
   * loaded.
   */
  private static ResourceFailureLogWriter instance = ResourceFailureLogWriter.getInstance();


  public static ResourceFailureLogWriter getInstance()
  {

    if (instance == null)
    {
      instance = new ResourceFailureLogWriter();
    }

    return instance;
  }


  protected ResourceFailureLogWriter()
  {

  }


  /**
   * Write the failure of the resource group and the resource to the logs
   *
   * @param resourceGroupId id of the failed resource group
   * @param resource        the failed resource, may be null
   */
  public void writeLog(long resourceGroupId, Resource resource)
  {

    try
    {
      // Read once so the group line and the resource line carry the same timestamp.
      long timestamp = getTimestamp();

      IResourceManagementInternal service = getResourceManager();
      ResourceGroup group = service.getResourceGroup(resourceGroupId);

      // The group line is written before the resource name is worked out, so a later failure still
      // leaves this line in the log.
      getOutputLogger().warn(String.format(LOG_FORMAT, "resource_group_failure", group.getName(), timestamp));

      String resourceName = "";

      // A null resource or an id of -1 is reported under the group name, so the resource line
      // always has a non-empty name.
      if (resource == null)
      {
        resourceName = "No Resource - " + group.getName();
      }
      else if (resource.getId() == -1)
      {
        resourceName = "Internal Resource - " + group.getName();
      }
      else
      {
        resourceName = resource.getName();
      }

      getOutputLogger().warn(String.format(LOG_FORMAT, "resource_failure", resourceName, timestamp));

    }
    catch (Throwable t)
    {
      // we should never interrupt execution flow for these metrics
      getOutputLogger().warn("Problem while writing resource failure logs", t);
    }

  }


  /**
   * getOutputLogger, getResourceManager and getTimestamp are protected hooks that let a subclass
   * replace the logger, service lookup and clock.
   */
  protected Logger getOutputLogger()
  {

    return LOGGER;
  }


  protected IResourceManagementInternal getResourceManager()
  {

    return ServiceRegistry.getDefault().lookup(IResourceManagementInternal.class);
  }


  protected long getTimestamp()
  {

    return System.currentTimeMillis();
  }

}
