/*
 * Holds a map from child work order id to its parent id, set through setChildWoIdMap, and answers
 * lookups on it; the map must be set before any other method is called, or they throw
 * NullPointerException.
 */
package com.sysavio.workflow.driver.process.archived;

import java.util.Map;
import java.util.Set;

public class ChildWorkOrders {

    private Map<Long, Long> childWoIdMapToParent;

    public Map<Long, Long> getChildWoIdMapToParent() {
        return childWoIdMapToParent;
    }

    public void setChildWoIdMap(Map<Long, Long> childWoIdMapToParent) {
        this.childWoIdMapToParent = childWoIdMapToParent;
    }

    public boolean isChildWorkOrder(Long id) {
        return childWoIdMapToParent.keySet().contains(id);

    }

    public Long getParentId(Long id) {
        return childWoIdMapToParent.get(id);
    }

    public Set<Long> getChildSet() {
        return childWoIdMapToParent.keySet();
    }

    public boolean isNoEmpty() {
        return !childWoIdMapToParent.isEmpty();
    }

}
