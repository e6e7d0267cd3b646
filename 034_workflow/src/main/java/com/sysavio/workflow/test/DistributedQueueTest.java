/*
 * Standalone Hazelcast loop that repeatedly creates, drains and destroys batches of 1000
 * distributed queues. After each round, it prints the round number, the count of Hazelcast
 * instances in this JVM and the round's elapsed time in milliseconds.
 */
package com.sysavio.workflow.test;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

public class DistributedQueueTest
{
    private static final int COUNT = 1000;

    public static void main( String[] args ) throws InterruptedException
    {
        HazelcastInstance instance = Hazelcast.newHazelcastInstance();
        int count = 0;
        int start = 0;
        // The window shifts by COUNT each round: round 1 uses queue names "0" to "999", round 2
        // uses "1000" to "1999", so each round works on new names.
        int end = COUNT;
        while (true)
        {
            try {
                long t0 = System.currentTimeMillis();
                System.out.println("Create");
                for (int i = start; i < end; i++)
                {
                    instance.getQueue(String.valueOf(i)).add(0);
                }
                System.out.println("Take");
                for (int i = start; i < end; i++)
                {
                    instance.getQueue(String.valueOf(i)).take();
                }
                System.out.println("Destroy");
                for (int i = start; i < end; i++)
                {
                    instance.getQueue(String.valueOf(i)).destroy();
                    instance.getMap("q:" + i).destroy();
                }
                start += COUNT;
                end += COUNT;
                System.out.println(++count + ", instances " + Hazelcast.getAllHazelcastInstances().size() + ", time " + (System.currentTimeMillis() - t0));
            }
            catch (Throwable t)
            {
                // The only exit from the loop: any Throwable prints its stack trace, shuts down
                // the instance and breaks out. Without one, the loop never ends.
                t.printStackTrace();
                instance.getLifecycleService().shutdown();
                break;
            }
        }
    }
}
