package com.sysavio.workflow.core.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.neptune.cluster.config.ConfigBuilder;
import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.ericsson.cms.neptune.cluster.task.DistributedCallable;
import com.ericsson.cms.neptune.cluster.task.DistributedMasterCallable;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cluster.ClusterService;
import com.sysavio.workflow.core.service.thread.SingleThreadPeriodicService;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DistributedSchedulerTest {

    /**
     * Task whose result is the square of its value: 7 gives 49 and 3 gives 9 in the first test.
     */
    static class Square implements DistributedMasterCallable<Integer> {
        private static final long serialVersionUID = 1L;
        private final int value;

        Square(int value) {
            this.value = value;
        }

        @Override
        public Integer call() {
            return value * value;
        }
    }

    /**
     * Keyed task whose getKey returns null; the first test expects schedule to reject it with
     * RejectedExecutionException.
     */
    static class Unkeyed implements DistributedCallable<Integer> {
        private static final long serialVersionUID = 1L;

        @Override
        public Object getKey() {
            return null;
        }

        @Override
        public Integer call() {
            return 0;
        }
    }

    @Test
    public void runsTheTasksOnTheClusterJoinedFromTheConfigurationFile() throws Exception {
        File file = File.createTempFile("cluster", ".properties");
        file.deleteOnExit();
        try (Writer writer = new FileWriter(file)) {
            // The port written here, 5791, is the one the later assertion reads back from the
            // local member's socket address.
            writer.write("discovery.type=tcpip\ntcpip.hosts=127.0.0.1\nhost.ip=127.0.0.1\n"
                    + "cluster.name=scheduler-test\ncluster.password=scheduler-test\nhost.port=5791\n");
        }
        ClusterService clusterService = new ClusterService(new ConfigBuilder(file.getPath()).build());
        ServiceRegistry registry = ServiceRegistry.getDefault();
        registry.register(clusterService.getServiceName(), clusterService);
        clusterService.start();
        DistributedScheduler<Integer> scheduler = new DistributedScheduler<Integer>("test-scheduler", 2);
        try {
            assertEquals(5791, clusterService.getLocalMember().getSocketAddress().getPort());
            // The test expects this process, the only host on the list, to be the master.
            assertTrue(clusterService.isMaster());
            scheduler.start();

            assertEquals(Integer.valueOf(49), scheduler.schedule(new Square(7)).get(30, TimeUnit.SECONDS));
            // With a single member the collection must hold exactly one result, 9; if the size
            // check fails, its message prints the whole collection.
            Collection<Integer> all = scheduler.scheduleMulti(new Square(3)).get(30, TimeUnit.SECONDS);
            assertEquals(new ArrayList<Integer>(all).toString(), 1, all.size());
            assertEquals(Integer.valueOf(9), all.iterator().next());
            try {
                scheduler.schedule(new Unkeyed());
                throw new AssertionError("a keyed task without a key was accepted");
            } catch (RejectedExecutionException expected) {
                // a task placed by key needs a key
            }
        } finally {
            // The scheduler is stopped first, while the cluster service is still registered and
            // running.
            scheduler.stop();
            registry.unregister(clusterService);
            clusterService.stop();
        }
    }

    /**
     * A run that fails on the master leaves the periodic task scheduled: the next tick runs again.
     */
    @Test
    public void aPeriodicServiceRunsAgainAfterAFailedRun() throws Exception {
        // Starts at 2. execute lowers it on each call and throws every time, so reaching zero
        // shows that a second run happened after a failed one.
        CountDownLatch runs = new CountDownLatch(2);
        // Every method called on this proxy returns Boolean.TRUE, so any yes/no query the service
        // makes of its cluster service answers true.
        IClusterService master = (IClusterService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IClusterService.class}, (proxy, method, args) -> Boolean.TRUE);
        SingleThreadPeriodicService service = new SingleThreadPeriodicService() {
            public String getServiceName() {
                return "periodic-test";
            }

            public String getThreadName() {
                return "periodic-test";
            }

            protected void init() {
            }

            protected void destroy() {
            }

            protected IClusterService getClusterService() {
                return master;
            }

            protected void execute() {
                runs.countDown();
                throw new IllegalStateException("a failed run");
            }
        };
        // A short interval, so two ticks fit well within the ten-second wait below.
        service.setInterval(10);
        service.start();
        try {
            assertTrue(runs.await(10, TimeUnit.SECONDS));
        } finally {
            service.stop();
        }
    }
}
