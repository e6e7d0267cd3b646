/*
 * Builds two versions of a child template. The Exec node holds loaded, which has no start task.
 * The resolver returns deployed, whose start task requires the variable asset. The test runs the
 * node on a parent process whose context holds asset, under a jBPM context that names the two
 * nested classes as the process factory and the sub-process resolver. Static fields let those
 * classes, which jBPM creates by class name, pass results to the test: Resolver returns deployed
 * and Factory.start records the parameters it receives.
 */
package com.sysavio.workflow.core.graph;

import static org.junit.Assert.assertEquals;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.dom4j.Element;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.StartState;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.def.TaskController;
import org.jbpm.taskmgmt.def.TaskMgmtDefinition;
import org.junit.Test;

/**
 * A sub-process node starts the child template as it is now, with the start variables it now
 * requires, even when the template was redeployed after the node was read.
 */
public class ExecTest {

    /**
     * Static because the nested classes are created by the jBPM configuration, not by the test, so
     * instance fields could not reach them.
     */
    static ProcessDefinition deployed;
    static Map<String, Object> started;

    @Test
    public void startsARedeployedChildWithItsNewRequiredVariable() {
        WorkflowTemplate loaded = new WorkflowTemplate("child");
        loaded.addDefinition(new TaskMgmtDefinition());
        deployed = new WorkflowTemplate("child");
        Task start = new Task("start");
        TaskController controller = new TaskController();
        // The access string read,required on the deployed start task is the only place asset is
        // declared, so passing it shows that the node read the deployed template.
        controller.setVariableAccesses(Collections.singletonList(new TaskVariable("asset", "read,required", "asset", Datatype.STRING)));
        start.setTaskController(controller);
        deployed.addDefinition(new TaskMgmtDefinition());
        deployed.getTaskMgmtDefinition().setStartTask(start);

        Exec exec = new Exec() {
            {
                // The instance initializer of this anonymous subclass sets an empty
                // variableAccesses, so the node declares no mappings of its own.
                variableAccesses = new HashSet<Object>();
            }
        };
        // The node holds loaded, which has no start task, so its own definition gives no reason to
        // pass asset.
        exec.setSubProcessDefinition(loaded);
        WorkflowTemplate parent = new WorkflowTemplate("parent");
        parent.addNode(new StartState("start"));
        parent.addNode(exec);
        WorkflowProcess process = new WorkflowProcess("wo-1", parent, ProcessPriority.NORMAL);
        CustomToken token = process.getRootToken();
        // This value must reach the child; the final assertion compares against it.
        process.getContextInstance().setVariable("asset", "movie.mxf");

        // The configuration names the nested classes as beans, and the context is closed in
        // finally so that it is released even if execute throws.
        JbpmContext context = JbpmConfiguration.parseXmlString("<jbpm-configuration>"
                + "<bean name='jbpm.process.factory' class='" + Factory.class.getName() + "'/>"
                + "<bean name='jbpm.sub.process.resolver' class='" + Resolver.class.getName() + "'/>"
                + "</jbpm-configuration>").createJbpmContext();
        try {
            exec.execute(new ExecutionContext(token));
        } finally {
            context.close();
        }

        assertEquals("movie.mxf", started.get("asset"));
    }

    public static class Resolver implements IExtendedSubProcessResolver {
        public ProcessDefinition findSubProcess(Element element) {
            return deployed;
        }

        public ProcessDefinition findSubProcess(String name) {
            return deployed;
        }
    }

    public static class Factory implements IProcessFactory {
        public WorkflowProcess create(ProcessDefinition def, ProcessPriority priority, Map<String, Object> parameters) {
            // The create overloads return null; the test expects only start to be reached.
            return null;
        }

        public WorkflowProcess create(String createId, ProcessDefinition def, ProcessPriority priority, Map<String, Object> parameters) {
            return null;
        }

        public WorkflowProcess create(CustomToken parentToken, ProcessDefinition def, Map<String, Object> parameters) {
            return null;
        }

        public WorkflowProcess start(CustomToken parentToken, ProcessDefinition def, Map<String, Object> parameters) {
            // Delegates to the other overload so that either start entry point records the
            // parameters.
            return start(false, parentToken, def, parameters);
        }

        public WorkflowProcess start(boolean inLocalNode, CustomToken parentToken, ProcessDefinition def, Map<String, Object> parameters) {
            // Records the child's start parameters and returns null; the test reads only this map.
            started = parameters;
            return null;
        }
    }
}
