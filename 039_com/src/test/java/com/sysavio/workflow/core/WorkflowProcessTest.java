/*
 * Exercises the work-order model: a process started from a created state to its first wait state,
 * parsing of legacy note lines, greedy traversal of a template whose fork branch leads through a
 * loop into a node group, and the rethrow of an exception that no template handler matches. The
 * lifecycle test listens on the shared DefaultMediator singleton, so it unregisters its listener
 * in a finally block.
 */
package com.sysavio.workflow.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.graph.Loop;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jbpm.graph.def.DelegationException;
import org.jbpm.graph.def.ExceptionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.StartState;
import org.jbpm.graph.node.State;
import org.junit.Test;

public class WorkflowProcessTest {

    /**
     * Smallest runnable template: a start state whose one transition "go" leads to a State, where
     * the started token stops and waits for a signal.
     */
    private static WorkflowTemplate template() {
        WorkflowTemplate template = new WorkflowTemplate();
        template.setName("start-wait");
        StartState start = new StartState("start");
        Node wait = new State("wait");
        template.addNode(start);
        template.addNode(wait);
        Transition transition = new Transition("go");
        start.addLeavingTransition(transition);
        // The transition is attached at both ends, giving it a source and a target node.
        wait.addArrivingTransition(transition);
        return template;
    }

    @Test
    public void startsAWorkOrderAndRunsItToItsFirstWaitState() {
        // A thread-safe list, so the check below still holds if receive is called on a thread
        // other than the test's.
        final List<String> events = new CopyOnWriteArrayList<String>();
        IColleague listener = new IColleague() {
            public String getColleagueName() {
                return "test";
            }

            public ColleaguePriority getColleaguePriority() {
                return ColleaguePriority.NORMAL;
            }

            public void receive(WorkflowEvent event) {
                // Only process events are recorded, by their type name such as "STARTED".
                if (event instanceof WorkflowProcessEvent) {
                    events.add(((WorkflowProcessEvent) event).getType().name());
                }
            }
        };
        // The mediator is a singleton shared by all tests; unregistering in finally keeps this
        // listener from receiving events of later tests.
        DefaultMediator.getInstance().register(listener);
        try {
            WorkflowProcess process = new WorkflowProcess("wo-1", template(), ProcessPriority.NORMAL);
            CustomToken token = process.getRootToken();
            assertEquals("wo-1", process.getCreateId());
            assertTrue(process.isNew());
            assertEquals(ProcessStatus.CREATED, token.getStatus());
            assertFalse(process.isStopStatus());

            // Moves the root token from "start" along "go" to "wait".
            token.start();

            assertEquals(ProcessStatus.RUNNING, token.getStatus());
            assertEquals(ProcessStatus.RUNNING, process.getStatus());
            assertEquals("wait", token.getNode().getName());
            assertFalse(process.isStopStatus());
            // A running work order cannot be deleted but can be paused and recovered.
            assertFalse(process.getCanBeDeleted());
            assertTrue(process.getCanBePaused());
            assertTrue(process.getCanBeRecovered());
            assertTrue(process.getChildTokens().isEmpty());
            // The recorded event list is the failure message, showing which events did arrive.
            assertTrue(events.toString(), events.contains("STARTED"));
            try {
                token.start();
                // The AssertionError is not an InvalidProcessStateException, so it is not caught
                // below and fails the test if the second start succeeds.
                throw new AssertionError("a running work order was started again");
            } catch (InvalidProcessStateException expected) {
                // only a created work order starts
            }
        } finally {
            DefaultMediator.getInstance().unregister(listener);
        }
    }

    @Test
    public void keepsTheTextOfALegacyNoteLineWithoutUserAndDate() {
        // A line without a bracketed user and date keeps all its text under "note".
        WorkflowProcessNote notes = new WorkflowProcessNote("checked by hand");
        assertEquals("checked by hand", notes.getNotes().get(0).get("note"));
    }

    @Test
    public void readsTheDateOfALegacyNoteOnAServerInAnotherLanguage() {
        Locale locale = Locale.getDefault();
        // The German default locale shows the English day and month names are parsed regardless of
        // the server's language; the old locale is restored so other tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            WorkflowProcessNote notes = new WorkflowProcessNote("re-run [ops at Fri Dec 18 2026 10:00:00 GMT+0100 (CET)]");
            // The expected value is the note's time in milliseconds since the epoch, with its
            // GMT+0100 offset applied.
            assertEquals(1797584400000L, notes.getNotes().get(0).get("timestamp"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void greedyTraversalLeavesALoopOfAForkBranchForTheNodeGroupItEnters() {
        // Graph under test: start to fork, fork to a loop holding "body", and the loop to
        // "inside", which is a member of "group" rather than a top-level node.
        WorkflowTemplate template = new WorkflowTemplate();
        StartState start = new StartState("start");
        Fork fork = new Fork("fork");
        Loop loop = new Loop("loop");
        loop.addNode(new State("body"));
        NodeGroup group = new NodeGroup();
        group.setName("group");
        Node inside = new State("inside");
        group.addNode(inside);
        template.addNode(start);
        template.addNode(fork);
        template.addNode(loop);
        template.addNode(group);
        connect(start, fork);
        connect(fork, loop);
        // The transition targets the node inside the group, not the group, so "group" is visited
        // only if the traversal reports the group that the entered node belongs to.
        connect(loop, inside);
        final List<String> visited = new ArrayList<String>();

        template.greedyBreadthFirstTraversal(new NodeVisitor() {
            public void visit(Node node) {
                visited.add(node.getName());
            }
        });

        assertTrue(visited.toString(), visited.contains("group"));
    }

    @Test(expected = DelegationException.class)
    public void exceptionThatNoHandlerOfTheTemplateMatchesIsRethrown() {
        WorkflowTemplate template = template();
        // The only handler matches IllegalStateException, so the IllegalArgumentException raised
        // below finds no handler and a DelegationException is expected.
        ExceptionHandler handler = new ExceptionHandler();
        handler.setExceptionClassName(IllegalStateException.class.getName());
        template.addExceptionHandler(handler);

        template.raiseException(new IllegalArgumentException("bad input"), null);
    }

    private static void connect(Node from, Node to) {
        // The transition name is built from the target's name, e.g. "to fork".
        Transition transition = new Transition("to " + to.getName());
        from.addLeavingTransition(transition);
        to.addArrivingTransition(transition);
    }
}
