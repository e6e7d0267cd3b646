/*
 * Shows the request types with the highest moving-average response times. getResponseTimes
 * collects metric samples locally when this cluster node is master. Otherwise it runs the same
 * sampling task through the "timing-monitor" scheduler service and waits for the result. It keeps
 * only samples whose name maps to a display name, sorts them from highest to lowest moving
 * average, and puts the first ten on the form.
 */
package com.sysavio.workflow.web.actions;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.monitor.MetricSampleCallable;
import com.sysavio.workflow.monitor.core.ISample;
import com.sysavio.workflow.web.formbeans.ResponseTimeForm;
import com.sysavio.workflow.web.metrics.ResponseStats;
import com.sysavio.workflow.web.util.RequestURLMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.management.JMException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ResponseTimeDispatchAction extends BaseDispatchAction {
    /**
     * Upper limit on rows shown: a list of 14 is cut to its first 10, and a list of 3 is kept
     * whole.
     */
    private static final int MAX_SIZE = 10;

    private static final Logger logger = new TitleWoContextLogger(Logger
            .getLogger(ResponseTimeDispatchAction.class));

    /**
     * Looked up on first use and then kept for the life of this action instance.
     */
    private IClusterService clusterService;

    public ActionForward getResponseTimes(final ActionMapping mapping, final ActionForm actionForm,
            final HttpServletRequest request, final HttpServletResponse response)
            throws Exception {

        final ResponseTimeForm form = (ResponseTimeForm) actionForm;
        final List<ResponseStats> list = new ArrayList<ResponseStats>();
        List<ISample> samples;

        // A JMException from sampling is only logged; any entries added before it are kept and the
        // page still renders. Other exceptions reach the caller.
        try {
            if (getClusterService().isMaster()) {
                final MetricSampleCallable callable = new MetricSampleCallable();
                samples = callable.call();
            } else {
                samples = getSamples();
            }

            for (final ISample sample : samples) {
                final String displayName = RequestURLMap.getName(sample.getName());
                // Samples with no mapped display name are left out of the table.
                if (displayName == null) {
                    continue;
                }
                // The EWMA is truncated toward zero, so 12.9 becomes 12.
                final long value = Double.valueOf(sample.getEWMA()).longValue();
                list.add(new ResponseStats(sample.getName(), displayName, sample.getCount(), value));
            }
        } catch (JMException e) {
            logger.warn(e);
        }

        Collections.sort(list, new Comparator<ResponseStats>() {

            @Override
            public int compare(final ResponseStats r1, final ResponseStats r2) {
                // Comparing r2 with r1 gives descending order, largest average first.
                return r2.getMovingAverage().compareTo(r1.getMovingAverage());
            }
        });

        final int last = list.size() < MAX_SIZE ? list.size() : MAX_SIZE;
        form.setResponseStats(list.subList(0, last));

        return mapping.findForward("forward");
    }

    private ArrayList<ISample> getSamples() throws InterruptedException, ExecutionException {
        @SuppressWarnings("unchecked")
        final IDistributedSchedulerService<ArrayList<ISample>> executor = (IDistributedSchedulerService<ArrayList<ISample>>) ServiceRegistry
                .getDefault().lookup("timing-monitor");

        final MetricSampleCallable callable = new MetricSampleCallable();
        final Future<ArrayList<ISample>> future = executor.schedule(callable);
        // Blocks until the scheduled task finishes; a failure inside it reaches the caller as
        // ExecutionException.
        return future.get();
    }

    private IClusterService getClusterService() {
        if (clusterService == null) {
            clusterService = ServiceRegistry.getDefault().lookup(
                    IClusterService.class);
        }
        return clusterService;
    }
}
