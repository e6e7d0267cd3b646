package com.sysavio.neptune.widgettoolkit.client.component;

import com.sysavio.neptune.widgettoolkit.client.application.ServiceLoader;
import com.sysavio.neptune.widgettoolkit.client.event.EventListenerRegistry;
import com.sysavio.neptune.widgettoolkit.client.event.EventSink;

import java.util.HashMap;
import java.util.Map;

/**
 * A base for components: keeps what the portal hands in at init for the subclass.
 */
public abstract class ComponentBase implements Component {

  protected EventListenerRegistry registry;
  protected EventSink sink;
  protected ServiceLoader loader;
  /** The component's configuration, empty until init. */
  protected Map<String, String> info = new HashMap<String, String>();

  public void init(EventListenerRegistry registry, EventSink sink, ServiceLoader loader,
      Map<String, String> configuration) {
    this.registry = registry;
    this.sink = sink;
    this.loader = loader;
    if (configuration != null) {
      this.info = configuration;
    }
  }
}
