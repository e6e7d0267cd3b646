/*
 * Base for the resource-group REST endpoints. It gives subclasses JSON serializers for groups and
 * resources, and it looks up the resource-management services in the default ServiceRegistry. The
 * UriInfo that JAX-RS injects is passed to every transformer it builds.
 */
package com.sysavio.workflow.rest.services.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.IInternalResourceService;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.rest.services.RestServiceBase;
import com.sysavio.workflow.rest.util.IJSONSerializer;
import com.sysavio.workflow.rest.util.ResourceGroupTransformer;
import com.sysavio.workflow.rest.util.ResourceTransformer;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

public class AbstractResourceGroupResource extends RestServiceBase {

    @Context
    UriInfo uriInfo;

    @Override
    protected IJSONSerializer getSerializer(Object object, JsonGenerator generator) {
        // The transformer depends on the runtime type. A ResourceGroup gets a
        // ResourceGroupTransformer, and any other object is cast to Resource. Callers must pass
        // one of these two types, or the cast throws ClassCastException.
        if (object instanceof ResourceGroup) {
            return new ResourceGroupTransformer((ResourceGroup) object, generator, uriInfo);
        } else {
            return new ResourceTransformer((Resource) object, generator, uriInfo);
        }
    }

    protected ResourceManagement getService() {
        return ServiceRegistry.getDefault().lookup(ResourceManagement.class);
    }

    protected IInternalResourceService getInternalResourceService() {
        return ServiceRegistry.getDefault().lookup(IInternalResourceService.class);
    }
}
