// Stand-in for the Neptune portal host's GWT application (the portal cannot run here): the NeptuneApplication of the
// page, with the user and roles that the page carries (JavaScript object "neptune": user, roles separated by
// commas), the workflow component initialised with its settings (object "workflowComponent") and the portlets that
// the component lists for the user, shown one under the other.
package stubs.neptune.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.i18n.client.Dictionary;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.sysavio.neptune.widgettoolkit.client.application.NeptuneApplication;
import com.sysavio.neptune.widgettoolkit.client.application.PortletFactory;
import com.sysavio.neptune.widgettoolkit.client.application.Service;
import com.sysavio.neptune.widgettoolkit.client.application.ServiceLoader;
import com.sysavio.neptune.widgettoolkit.client.component.Component;
import com.sysavio.neptune.widgettoolkit.client.event.EventListener;
import com.sysavio.neptune.widgettoolkit.client.event.EventListenerRegistry;
import com.sysavio.neptune.widgettoolkit.client.event.EventSink;
import com.sysavio.neptune.widgettoolkit.client.event.NeptuneEvent;
import com.sysavio.neptune.widgettoolkit.client.security.NeptuneSecurity;
import com.sysavio.neptune.widgettoolkit.client.security.UserNotLoggedInException;
import com.sysavio.workflow.neptune.client.WorkflowComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Portal extends NeptuneApplication implements EntryPoint, NeptuneSecurity, EventListenerRegistry, EventSink,
    ServiceLoader {

    private final Component component = new WorkflowComponent();

    private final Map<Class<?>, List<EventListener<?>>> listeners = new HashMap<Class<?>, List<EventListener<?>>>();

    private String username;

    private Set<String> roles;

    public void onModuleLoad() {
        INSTANCE = this;
        Dictionary page = Dictionary.getDictionary("neptune");
        username = page.get("user");
        roles = new HashSet<String>(Arrays.asList(page.get("roles").split(",")));
        Dictionary settings = Dictionary.getDictionary("workflowComponent");
        Map<String, String> configuration = new HashMap<String, String>();
        for (String key : settings.keySet()) {
            configuration.put(key, settings.get(key));
        }
        component.init(this, this, this, configuration);
        List<PortletFactory> portlets = component.listPortlets(this);
        if (portlets != null) {
            for (PortletFactory portlet : portlets) {
                RootPanel.get().add(portlet.getInstance());
            }
        }
    }

    public boolean isUserInRole(String role) {
        return roles.contains(role);
    }

    public String getUsername() {
        return username;
    }

    @SuppressWarnings("unchecked")
    public <T extends Component> T getComponent(Class<T> clazz) {
        return component.getClass() == clazz ? (T) component : null;
    }

    public Widget getMainContainer() {
        return RootPanel.get();
    }

    public ServiceLoader getServiceLoader() {
        return this;
    }

    public <E extends Service> List<E> loadServices(Class<E> clazz) {
        return new ArrayList<E>(component.listServices(clazz, this));
    }

    /** A lost login reloads the page, which asks for it again; other failures are left to the callers. */
    public boolean handleThrowable(Throwable t) {
        if (t instanceof UserNotLoggedInException) {
            Window.Location.reload();
            return true;
        }
        return false;
    }

    public <E extends NeptuneEvent> void registerEventListener(Class<E> clazz, EventListener<E> listener) {
        if (!listeners.containsKey(clazz)) {
            listeners.put(clazz, new ArrayList<EventListener<?>>());
        }
        listeners.get(clazz).add(listener);
    }

    @SuppressWarnings("unchecked")
    public <E extends NeptuneEvent> void fireEvent(E event) {
        if (listeners.containsKey(event.getClass())) {
            for (EventListener<?> listener : listeners.get(event.getClass())) {
                ((EventListener<E>) listener).eventOccured(event);
            }
        }
    }
}
