package com.sysavio.workflow.core.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sysavio.workflow.core.queue.admit.AlwaysAdmit;
import com.sysavio.workflow.core.queue.admit.IAdmissionControl;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

import org.junit.Test;

public class AbstractQueueTest {

    /**
     * A first-in first-out queue held in memory.
     */
    private static class ListQueue extends AbstractQueue<String> {
        private final LinkedList<QueueItem<String>> items = new LinkedList<QueueItem<String>>();

        ListQueue() {
            setInsertStrategy(new IQueueInsertStrategy<String>() {
                public void insert(QueueItem<String> item) {
                    items.add(item);
                }

                public AbstractQueue<String> getQueue() {
                    return ListQueue.this;
                }
            });
            setRemovalStrategy(new IQueueRemoveStrategy<String>() {
                public QueueItem<String> peek() {
                    return items.peek();
                }

                public QueueItem<String> remove() {
                    QueueItem<String> item = items.poll();
                    if (item == null) {
                        throw new QueueException("Queue is empty");
                    }
                    item.setLeave(new Date());
                    return item;
                }
            });
        }

        @Override
        protected Collection<QueueItem<String>> getItems() {
            return items;
        }
    }

    @Test
    public void insertAdmitsOnlyWhatTheAdmissionControlAccepts() {
        ListQueue queue = new ListQueue();
        queue.setAdmissionControlStrategy(new AlwaysAdmit<String>(queue));
        QueueItem<String> first = new QueueItem<String>("first");
        queue.insert(first);
        assertEquals(1, queue.getItems().size());

        queue.setAdmissionControlStrategy(new IAdmissionControl<String>() {
            public boolean canAdmit(QueueItem<String> item) {
                return !"refused".equals(item.getItem());
            }
        });
        queue.insert(new QueueItem<String>("refused"));
        queue.insert(new QueueItem<String>("second"));
        assertEquals(2, queue.getItems().size());

        QueueItem<String> removed = queue.remove();
        assertSame(first, removed);
        assertEquals(removed.getLeave().getTime() - removed.getEnter().getTime(), removed.getDelay());
        assertEquals("second", queue.remove().getItem());
        try {
            queue.remove();
            throw new AssertionError("an empty queue gave an item");
        } catch (QueueException expected) {
            // nothing is left
        }
    }
}
