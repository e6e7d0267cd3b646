package com.sysavio.workflow.message.producer;

import java.util.HashMap;
import java.util.Map;

/**
 * Normally, all sub systems should have their {@link ComponentType}.
 */
public enum ComponentType {
  /** Seeing everything as HIGH */
  CORE_DEFAULT(QueuePriority.HIGH),
  /** Prepack message */
  @Deprecated
  PREPACK(QueuePriority.HIGHEST),
  /** For 01VF14 resource file, replaces the PREPACK message */
  RESOURCE_01VF14(QueuePriority.HIGHEST),
  /** ADI message */
  ADI(QueuePriority.LOW),
  /** Watchfolder */
  WATCHFOLDER(QueuePriority.LOW),
  /** UI messages */
  WORKFLOW_UI(QueuePriority.HIGH),
  /** Restart message */
  WORKFLOW_API_RESTART(QueuePriority.HIGH),
  /** Resume message */
  WORKFLOW_API_RESUME(QueuePriority.MEDIUM),
  /** Resume message for every paused work order, sent when the driver is resumed */
  WORKFLOW_RESUME_ALL(QueuePriority.MEDIUM),
  /** Retry message */
  WORKFLOW_API_RETRY(QueuePriority.MEDIUM),
  /** Core recovery message (recovery the DB copy from the core) */
  WORKFLOW_RECOVERY(QueuePriority.MEDIUM),
  /** File message */
  WORKFLOW_FILE_MESSAGE(QueuePriority.LOW),
  /** Soap Facade message */
  WORKFLOW_SOAPFACADE(QueuePriority.LOW),
  /**
   * The priority definition per rule:<br/>
   * RULE_DELETED is the Highest priority,
   * RULE_NORMALIZED is the HIGH priority.
   * RULE_SCHEDULED is the Low priority.
   * RULE_TARGETED is the Highest.
   * RULE_PURGED is the Highest.
   * All other messages are with HIGH.
   */
  CORE_RULE_OTHERS(QueuePriority.HIGH),
  /** Message sent by rule {@code NORMALIZED} */
  CORE_RULE_NORMALIZED(QueuePriority.HIGH),
  /** Message sent by rule {@code DELETED} */
  CORE_RULE_DELETED(QueuePriority.HIGHEST),
  /** Message sent by rule {@code PURGED} */
  CORE_RULE_PURGED(QueuePriority.HIGHEST),
  /** Message sent by rule {@code TARGET SET} */
  CORE_RULE_TARGETED(QueuePriority.HIGHEST),
  /** Message sent by rule {@code SCHEDULED} */
  CORE_RULE_SCHEDULED(QueuePriority.LOW);

  private final QueuePriority queuePriority;

  ComponentType(QueuePriority priority) {
    this.queuePriority = priority;
  }

  public QueuePriority getQueuePriority() {
    return queuePriority;
  }

  @Override
  public String toString() {
    // Returns the constant name so the text round-trips through toType and is used as-is for the
    // header and routing key.
    return this.name();
  }

  /**
   * Converts from String to ComponentType.
   * 
   * @param name
   *          the name of the component
   * @return the ComponentType
   */
  public static ComponentType toType(String name) {
    // Stays null for null or empty names and for names that match no constant.
    ComponentType type = null;
    if (name != null && name.length() > 0) {
      try {
        // Surrounding spaces are trimmed, but matching is case-sensitive; an unknown name throws
        // inside valueOf and leaves type null.
        type = ComponentType.valueOf(name.trim());
      } catch (Exception ex) {
        // do nothing;
      }
      // If the name is in equals map, switch to the value;
      if (equals.containsKey(type)) {
        // Aliases are swapped for their replacement, so PREPACK is never returned here; it comes
        // back as RESOURCE_01VF14.
        type = equals.get(type);
      }
    }
    return type;
  }

  /** Use for mapping the different certain types to same type */
  private static Map<ComponentType, ComponentType> equals;

  static {
    // Filled in the static block after every constant exists; enum constructors run before this,
    // so they must not use the map.
    equals = new HashMap<ComponentType, ComponentType>();
    equals.put(ComponentType.PREPACK, ComponentType.RESOURCE_01VF14);
  }
}
