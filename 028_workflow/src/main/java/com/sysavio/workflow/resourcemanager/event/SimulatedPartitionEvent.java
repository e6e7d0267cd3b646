/*
 * A PartitionEvent variant that holds its own partition id; getPartitionId returns that stored
 * value instead of the parent's result.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.core.service.cache.PartitionEvent;

import java.io.Serializable;
import java.util.Set;

public class SimulatedPartitionEvent extends PartitionEvent{

    private static final long serialVersionUID = -6985177243622516326L;
    
    private final int partitionId;
    

    public SimulatedPartitionEvent(Object source, int partitionId, Set<Serializable> keys, boolean completed) {
        // The parent gets null as its second argument; the partition id is kept here and returned
        // by the override.
        super(source, null, keys, completed);
        this.partitionId = partitionId;
    }
    
    @Override
    public int getPartitionId() {
        return partitionId;
    }
}
