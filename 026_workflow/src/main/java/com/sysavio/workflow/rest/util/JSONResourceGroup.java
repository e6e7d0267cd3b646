package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Request body of a resource group update. allocatable is boxed, so it stays null when the body
 * does not contain it. Unknown properties are ignored when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class JSONResourceGroup {
    private Boolean allocatable;

    public Boolean getAllocatable() {
        return allocatable;
    }

    public void setAllocatable(Boolean allocatable) {
        this.allocatable = allocatable;
    }
}
