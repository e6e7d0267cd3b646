/*
 * Chooses a resource from a resource group for the workflow token at the head of the group's
 * queue. allocateResource checks the group's resource type, loads the token through the
 * persistence service and reads its titleId process variable. With a usable title it asks a remote
 * title-users route for the associated user names and returns the first available group resource
 * owned by one of them. Otherwise it returns a random available resource. Failures inside the try
 * block end in null rather than an exception, so callers must treat null as nothing allocated.
 */
package com.sysavio.cms.workflow;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.AllocationUtility;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.IKeyBasedAllocationStrategy;
import com.sysavio.workflow.web.neptune.NeptuneClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;

public class AllocationStrategy implements IKeyBasedAllocationStrategy {

  private static final String TITLE_ID = "titleId";
  /**
   * Groups whose resource type reports a different system id are refused by checkResourceType.
   */
  private static final String SYSTEM_ID = "04";

  private static final Logger logger = Logger.getLogger(AllocationStrategy.class);

  /**
   * Keys into the map returned by the title-users call, following the layout sketched in
   * getAssociatedUsers.
   */
  private static final String USER = "user";
  private static final String RESOURCE_LIST = "resourceList";

  @Override
  public Resource allocateResource(ResourceGroup group, String key) {
    // The key is not used, so key-based allocation follows the same queue-driven choice.
    return allocateResource(group);
  }

  @Override
  public Resource allocateResource(ResourceGroup group) {
    ResourceType rt = group.getResourceType();
    // A type mismatch is logged and returns null without reading the group's queue.
    if (!checkResourceType(rt)) {
      logger.warn("Invalid resource type " + rt.getName() + " of group " + group.getName());
      return null;
    }
    try {
      // Only the current queue item is considered, and its token id links the allocation request
      // to a workflow token.
      ResourceGroupQueueItem item = group.getQueue().getCurrent();
      CustomToken token = getToken(item.getTokenId());
      if (token == null) {
        return null;
      }
      logger.debug(token);
      return findResourceToAllocate(group, token);
    } catch (Throwable t) {
      logger.warn("No resource allocated from group " + group.getName(), t);
      return null;
    }
  }

  protected Resource findResourceToAllocate(ResourceGroup group, CustomToken token)
      throws IOException {

    // A missing or non-numeric titleId gives null here and switches to the random choice; for
    // example "123" gives 123L, while "abc" gives null.
    Long titleId = getTitleId(token);
    if (titleId == null) {
      return findResourceToAllocate(group);
    }
    logger.debug("Trying to allocate a resource for title " + titleId);
    // Get all resources associated with given Title ID
    List<String> users = getAssociatedUsers(titleId);
    // Try to find any of associated resources available
    for (Resource resource : group.getResources()) {
      // Resources are checked in the group's own order, unlike the shuffled fallback, so the first
      // available resource whose user name is in the list wins.
      if (!isAvailable(resource)) {
        continue;
      }
      String user = resource.getUserName();
      if (users.contains(user)) {
        return resource;
      }
    }
    // Also reached when the remote lookup failed, because getAssociatedUsers then returns an empty
    // list; once a title is known there is no random fallback.
    logger.debug("No resource available for title " + titleId);
    return null;
  }

  protected Resource findResourceToAllocate(ResourceGroup group) {

    // Copying before shuffling leaves the group's own collection order untouched while spreading
    // picks across the available resources.
    List<Resource> resources = new ArrayList<Resource>(group.getResources());
    Collections.shuffle(resources);
    for (Resource resource : resources) {
      if (AllocationUtility.isResourceAvailable(resource)) {
        return resource;
      }
    }
    return null;
  }

  /**
   * Protected, so a subclass can change the availability test used by the title-based search; the
   * random search calls AllocationUtility directly.
   */
  protected boolean isAvailable(Resource resource) {
    return AllocationUtility.isResourceAvailable(resource);
  }

  private List<String> getAssociatedUsers(Long titleId) {
    List<String> users = new ArrayList<String>();

    try {
      NeptuneClient<Map> request =
          new NeptuneClient<Map>(NeptuneClient.Route.TITLE_USERS, titleId + "/users");

      /*
       *  Map [resourceList=  Map[
       *                        user=
       *                            List<Map<String, Object>> [
       *                                    Map[userName=String]
       *                                ]
       *                       ]
       *
       */

      Map map = request.invoke(Map.class, null);
      // A missing key or an unexpected value type throws here and is caught below, which leaves
      // the empty list in place.
      Map resourceMap = (Map) map.get(RESOURCE_LIST);

      users = getItems( (List) resourceMap.get(USER) );
    } catch (Exception e) {
      // The failure is only logged, so the caller sees no associated users and allocates nothing
      // for the title.
      logger.warn("Failed to get users for the given titleId: " + titleId, e);
    }
    return users;
  }

  protected Long getTitleId(CustomToken token) {

    // Get title id from initial variables
    ContextInstance ci = token.getProcessInstance().getContextInstance();
    Object value = ci.getVariable("titleId");
    if (value == null) {
      return null;
    }
    Long id = null;
    try {
      id = Long.parseLong(value.toString());
    } catch (NumberFormatException e) {
    }
    return id;
  }

  /**
   * The persistence service is looked up in the default registry on each call; if it is not
   * registered the token is null and allocation returns null.
   */
  protected CustomToken getToken(long id) {
    ServiceRegistry registry = ServiceRegistry.getDefault();
    IPersistenceService service =
        (IPersistenceService) registry.lookup(IPersistenceService.class);
    if (service == null) {
      logger.warn("Cannot get token, service is unavailable");
      return null;
    }
    return service.getToken(id);
  }

  protected boolean checkResourceType(ResourceType type) {
    return SYSTEM_ID.equals(type.getSystemId());
  }

  private List<String> getItems(List<Map<String, Object>> response) {
    // Lists.transform returns a lazy view, so each contains call in the search applies the
    // userName mapping to the entries again.
    return Lists.transform(response, getUsers());
  }

  private static Function<Map<String, Object>, String> getUsers() {
    return new Function<Map<String, Object>, String>() {

      public String apply(Map<String, Object> map) {
        String userName = (String) map.get("userName");
        return userName;
      }
    };
  }
}
