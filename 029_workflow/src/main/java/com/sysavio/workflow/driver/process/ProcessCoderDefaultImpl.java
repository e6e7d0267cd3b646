/*
 * Turns a process into bytes by converting it to a DTO and serializing that with FST, and turns
 * bytes back into a process the reverse way. A decoded subprocess comes back without its link to
 * the parent, so decode looks up the parent in the process cache and reattaches the super-process
 * token. The convertor must be supplied, by constructor or setter, before encode or decode is
 * called. The process cache may be injected, or it is fetched from the service registry on first
 * use.
 */
package com.sysavio.workflow.driver.process;

import com.google.common.base.Stopwatch;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.entity.WorkflowProcessDTO;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.util.Watch;
import com.sysavio.workflow.driver.internal.WorkflowProcessConvertor;

import org.apache.log4j.Logger;
import org.nustaq.serialization.FSTConfiguration;

public class ProcessCoderDefaultImpl implements IProcessCoder {

    private static final Logger LOGGER = Logger.getLogger(ProcessCoderDefaultImpl.class);

    /**
     * Static, so every instance of this class serializes and deserializes through the same FST
     * configuration.
     */
    private static FSTConfiguration fstConf = FSTConfiguration.createDefaultConfiguration();
    private WorkflowProcessConvertor processConvertor = null;
    private WorkflowProcessCache processCache = null;

    public ProcessCoderDefaultImpl() {
    }

    public ProcessCoderDefaultImpl(WorkflowProcessConvertor processConvertor) {
        this.processConvertor = processConvertor;
    }

    public void setProcessConvertor(WorkflowProcessConvertor processConvertor) {
        this.processConvertor = processConvertor;
    }

    public void setProcessCache(WorkflowProcessCache processCache) {
        this.processCache = processCache;
    }

    @Override
    public byte[] encode(WorkflowProcess process) {
        Stopwatch watch = Stopwatch.createStarted();
        // Only what the convertor copies into the DTO reaches the byte array, so state the DTO
        // lacks is lost on decode.
        WorkflowProcessDTO processDto = processConvertor.toProcessDTO(process);
        byte[] data = fstConf.asByteArray(processDto);
        LOGGER.debug("Encode the Process + " + process + " size:" + data.length + "  into cache  in :"
                + Watch.cost(watch));
        return data;
    }

    @Override
    public WorkflowProcess decode(byte[] data) {
        Stopwatch watch = Stopwatch.createStarted();
        WorkflowProcessDTO processDto = (WorkflowProcessDTO)fstConf.asObject(data);
        WorkflowProcess process = processConvertor.toProcessObject(processDto);
        // The parent is looked up by id in the process cache. If it isn't there, the subprocess
        // keeps no super-process token and only a debug line records it.
        if (processDto.isSubprocess()) {
            // Need redefine sub-process's parent process and token
            WorkflowProcess topProcess = getProcessCache().get(processDto.getParentId());
            if (topProcess != null) {
                CustomToken token = topProcess.findToken(processDto.getParentTokenId());
                process.setSuperProcessToken(token);
            } else {
                LOGGER.debug("Cannot find the valid parent process in cache for current process: " + processDto.toString()
                        + ". Probably it is not loaded to Process Cache.");
            }
        }
        LOGGER.debug("Decode the data from cache to Process + " + process + " size:" + data.length + " from cache  in :"
                + Watch.cost(watch));
        return process;
    }

    /**
     * Lazily resolves and keeps the cache when no setter supplied one, so each later decode reuses
     * the same instance.
     */
    private WorkflowProcessCache getProcessCache() {
        if (processCache == null) {
            processCache = (WorkflowProcessCache)ServiceRegistry.getDefault().lookup(WorkflowProcessCache.CACHE_NAME);
        }
        return processCache;
    }

}
