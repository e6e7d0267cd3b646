/*
 * Registers three recording colleagues with the shared mediator singleton in LOW, HIGH, NORMAL
 * order. It checks that a sent event reaches them by descending priority, whatever the
 * registration order, and that an unregistered colleague stops receiving. Because the mediator is
 * a singleton, the finally block unregisters all three so later tests do not deliver to these
 * recorders.
 */
package com.sysavio.workflow.core.event;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class DefaultMediatorTest {

    private static class TestEvent extends WorkflowEvent {
        private static final long serialVersionUID = 1L;
    }

    private static class Recorder implements IColleague {
        private final String name;
        private final ColleaguePriority priority;
        private final List<String> received;

        Recorder(String name, ColleaguePriority priority, List<String> received) {
            this.name = name;
            this.priority = priority;
            this.received = received;
        }

        @Override
        public String getColleagueName() {
            return name;
        }

        @Override
        public ColleaguePriority getColleaguePriority() {
            return priority;
        }

        @Override
        public void receive(WorkflowEvent event) {
            received.add(name);
        }
    }

    @Test
    public void deliversEachEventToTheColleaguesInOrderOfPriority() {
        // Every recorder appends to this one list, so its order is the delivery order; a
        // copy-on-write list accepts appends from whatever thread delivers.
        List<String> received = new CopyOnWriteArrayList<String>();
        IColleague low = new Recorder("low", ColleaguePriority.LOW, received);
        IColleague high = new Recorder("high", ColleaguePriority.HIGH, received);
        IColleague normal = new Recorder("normal", ColleaguePriority.NORMAL, received);
        IMediator mediator = DefaultMediator.getInstance();
        mediator.register(low);
        mediator.register(high);
        mediator.register(normal);
        try {
            // The assertion right after send expects every delivery to have finished when send
            // returns.
            mediator.send(new TestEvent());
            assertEquals(Arrays.asList("high", "normal", "low"), received);

            mediator.unregister(normal);
            received.clear();
            mediator.send(new TestEvent());
            assertEquals(Arrays.asList("high", "low"), received);
        } finally {
            mediator.unregister(low);
            mediator.unregister(high);
            // normal was already unregistered above; the test expects a second unregister to have
            // no effect.
            mediator.unregister(normal);
        }
    }
}
