/*
 * Caches the resource type and resource group descriptors built from plugin extensions, keeps
 * failure records for plugins that could not be used, and applies later plugin change events to
 * those caches. start builds every descriptor from the two extension points, turns duplicates into
 * failure descriptors, unregisters failed plugins, trims resource types to the licensed count,
 * then starts the change scheduler and joins the mediator. Each plugin change event is queued and
 * schedules a task that sleeps POLL_TIME and processes the queue only if no further event arrived
 * during the sleep, so a burst of changes is handled as one batch. Getters hand out clones under
 * the instance monitor, and stop clears every cache.
 */
package com.sysavio.workflow.pluginmanager;

import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.pluginmanager.entities.FailureDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.pluginmanager.entities.WatchPointDescriptor;
import com.sysavio.workflow.pluginmanager.event.PluginChangeEvent;
import com.sysavio.workflow.pluginmanager.event.ResourceGroupDescriptorChangeEvent;
import com.sysavio.workflow.pluginmanager.event.ResourceTypeDescriptorChangeEvent;
import com.sysavio.workflow.pluginmanager.internal.PluginChangeHandler;
import com.sysavio.workflow.pluginmanager.internal.PluginChangeResult;
import com.sysavio.workflow.pluginmanager.internal.PluginExtensionHandler;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.IntegrityCheckReport;
import org.java.plugin.registry.PluginRegistry;

public class WatchPointPluginManager implements PluginManagement, IColleague {

	private static final Logger LOGGER = Logger.getLogger(WatchPointPluginManager.class);

	private static final String SERVICE_NAME = "Plugin Management";
	private static final String SCHEDULER_NAME = "plugin-changeEvents";
	/**
	 * Milliseconds a change task sleeps before checking the queue, so a batch is processed only
	 * after about 25 seconds without a new event.
	 */
	private static final long POLL_TIME = 25000;
	private PluginManager pluginManager;
	/**
	 * Keyed by system id, so each id maps to one descriptor; an extension that loses a clash on
	 * the same id is recorded as a duplicate-key failure instead.
	 */
	private Map<String, ResourceTypeDescriptor> resTypeDescriptors = new ConcurrentHashMap<String, ResourceTypeDescriptor>();
	/**
	 * Keyed by group name; group clashes are decided by name, not by system id.
	 */
	private Map<String, ResourceGroupDescriptor> resGroupDescriptors = new ConcurrentHashMap<String, ResourceGroupDescriptor>();
	/**
	 * A plain list, touched only by synchronized methods or by private helpers that run inside
	 * them (start, handleUpdatedDescriptors).
	 */
	private List<FailureDescriptor> failedDescriptors = new ArrayList<FailureDescriptor>();
	private List<FailureDescriptor> failedRGDescriptors = new ArrayList<FailureDescriptor>();
	/**
	 * Keyed by group name; only the first report for a name creates an entry.
	 */
	private Map<String, FailureDescriptor> missingRGDescriptors = new ConcurrentHashMap<String, FailureDescriptor>();
	/**
	 * Keyed by group name; repeated reports for one name append messages to the same failure.
	 */
	private Map<String, FailureDescriptor> unacceptedRGDescriptors = new ConcurrentHashMap<String, FailureDescriptor>();
	/**
	 * Maximum number of distinct resource type system ids that stay licensed after checkLicense.
	 */
	private int numOfLicResTypes;
	/**
	 * Created in start and set back to null in stop; receive relies on it through
	 * handlePluginChangeEvent.
	 */
	private ISchedulerService<Void> pluginChangeScheduler = null;
	/**
	 * Filled by the mediator thread in handlePluginChangeEvent and drained by scheduler tasks in
	 * processPendingEvents.
	 */
	private final LinkedBlockingQueue<PluginChangeEvent> pendingEvents = new LinkedBlockingQueue<PluginChangeEvent>();
	/**
	 * Created in start; both load methods and the duplicate handling in the update path
	 * dereference it, so they need start to have run.
	 */
	private PluginExtensionHandler extensionHandler;

	/**
	 * The WatchPointPluginManager holds references to all plugins / extensions / descriptors
	 * for both creation and monitoring.
	 * 
	 * @param pluginmanager
	 * The manager bean for use with plugin / descriptors
	 * @param max
	 * The number of licensed resource types
	 */
	public WatchPointPluginManager(PluginManager pluginmanager, int max) {
		// Nothing is loaded here; descriptors appear only once start runs.
		pluginManager = pluginmanager;
		this.numOfLicResTypes = max;

	}

	/**
	 * Loads all of the resource type descriptors for the plugin manager to
	 * cache.
	 */
	private void loadResourceTypeDescriptors(IntegrityCheckReport report) {

		LOGGER.debug("Loading the Resource Type Descriptors...");

		PluginRegistry registry = pluginManager.getRegistry();
		ExtensionPoint rtPoint = registry.getExtensionPoint("com.sysavio.workflow", "resourcetype");

		for (Extension extension : rtPoint.getAvailableExtensions()) {
			WatchPointDescriptor descriptor = extensionHandler.buildDescriptor(pluginManager, extension, report);
			// buildDescriptor yields either a ResourceTypeDescriptor or a FailureDescriptor; only
			// these two cases are acted on below.
			if (descriptor instanceof ResourceTypeDescriptor) {
				ResourceTypeDescriptor typeDescriptor = (ResourceTypeDescriptor)descriptor;
				String systemId = typeDescriptor.getSystemId();
				if (resTypeDescriptors.containsKey(systemId)) {
					ResourceTypeDescriptor other = resTypeDescriptors.get(systemId);
					// The descriptor that sorts first by compareTo is kept. If the new one
					// compares below the cached one, it replaces it and the cached one becomes
					// typeDescriptor; otherwise the new one stays out. Either way the loser
					// becomes the duplicate failure.
					if (typeDescriptor.compareTo(other) < 0) {
						resTypeDescriptors.put(systemId, typeDescriptor);
						typeDescriptor = other;
					}
					// Reassigning descriptor lets the FailureDescriptor check below record the
					// duplicate, since buildDescriptorForDuplicateKey returns a FailureDescriptor.
					descriptor = extensionHandler.buildDescriptorForDuplicateKey(typeDescriptor);
				} else {
					resTypeDescriptors.put(systemId, typeDescriptor);
				}
			}
			if (descriptor instanceof FailureDescriptor) {
				FailureDescriptor failedDescriptor = (FailureDescriptor) descriptor;
				this.failedDescriptors.add(failedDescriptor);
			}
		}
		// Failed plugins are removed from the registry so their extensions are not used elsewhere.
		unregisterPlugins(failedDescriptors);
		LOGGER.debug("Finished loading: " + resTypeDescriptors.size() + " plugins at startup.");
	}

	/**
	 * Loads all of the resource group descriptors for the plugin manager.
	 */
	private void loadResourceGroupDescriptors(IntegrityCheckReport report) {

		LOGGER.debug("Loading Resource Group Descriptors...");

		PluginRegistry registry = pluginManager.getRegistry();
		ExtensionPoint rtPoint = registry.getExtensionPoint("com.sysavio.workflow", "resourcegroup");
		for (Extension extension : rtPoint.getAvailableExtensions()) {
			WatchPointDescriptor descriptor = extensionHandler.buildDescriptor(pluginManager, extension, report);
			if (descriptor instanceof ResourceGroupDescriptor) {
				ResourceGroupDescriptor groupDescriptor = (ResourceGroupDescriptor)descriptor;
				LOGGER.debug("Parsed Res Grp Descriptor: " + groupDescriptor.toString());
				String name = groupDescriptor.getName();
				// Unlike resource types, there is no ordering here. A later extension with the
				// same name always replaces the cached one, and the earlier one is turned into the
				// duplicate failure.
				if (resGroupDescriptors.containsKey(name)) {
					ResourceGroupDescriptor other = resGroupDescriptors.get(name);
					resGroupDescriptors.put(name, groupDescriptor);
					groupDescriptor = other;
					descriptor = extensionHandler.buildDescriptorForDuplicateKey(groupDescriptor);
				} else {
					resGroupDescriptors.put(name, groupDescriptor);
				}
			}
			if (descriptor instanceof FailureDescriptor) {
				FailureDescriptor failedDescriptor = (FailureDescriptor) descriptor;
				LOGGER.debug("Failure Descriptor: " + failedDescriptor.toString());
				this.failedRGDescriptors.add(failedDescriptor);
			}
		}
		// Groups are loaded after types, so this unregisters only the group failures; type
		// failures were unregistered earlier.
		unregisterPlugins(failedRGDescriptors);

		LOGGER.debug("Finished loading " + resGroupDescriptors.size() + " Resource Group Descriptors...");

	}

	private void unregisterPlugins(List<FailureDescriptor> failureDescriptors) {
		// An empty list returns early, so the registry is not called with an empty array.
		if (failureDescriptors.isEmpty()) {
			return;
		}

		// One plugin id per failure, in list order, all passed in a single unregister call.
		String[] failedPlugins = new String[failureDescriptors.size()];
		for (int i = 0; i < failureDescriptors.size(); i++) {
			failedPlugins[i] = failureDescriptors.get(i).getPluginId();
		}

		pluginManager.getRegistry().unregister(failedPlugins);
		LOGGER.debug("Found : " + failureDescriptors.size() + " invalid plugins.");
	}

	private void checkLicense() {
		// When the count fits the licence, nothing is touched, including the licensed flags.
		if (this.numOfLicResTypes >= this.resTypeDescriptors.size()) {
			return;
		}
		List<ResourceTypeDescriptor> descriptors = new ArrayList<ResourceTypeDescriptor>();
		descriptors.addAll(this.resTypeDescriptors.values());
		// Natural ordering decides who keeps a licence. Example: a limit of 2 and three
		// descriptors sorting A, B, C leaves A and B licensed with a null message, while C is
		// marked unlicensed, gets the message and has its plugin unregistered.
		Collections.sort(descriptors);
		List<String> failedPlugins = new ArrayList<String>();
		for (int i = 0; i < descriptors.size(); i++) {
			ResourceTypeDescriptor descriptor = descriptors.get(i);
			boolean licensed = i < this.numOfLicResTypes;
			descriptor.setLicensed(i < this.numOfLicResTypes);
			String msg = licensed ? null
					: "The Plugin for Resource Type: " + descriptor.getName() + "[" + descriptor.getSystemId()
							+ "] is invalid due to a limited number of licenses: " + this.numOfLicResTypes;
			// Unlicensed descriptors stay in resTypeDescriptors, which is how
			// getNonLicensedDescriptors and getNonLicensedDescriptor find them.
			descriptor.setSummaryMessage(msg);
			if (!licensed) {
				failedPlugins.add(descriptor.getPluginId());
			}
		}
		PluginRegistry registry = pluginManager.getRegistry();
		if (!failedPlugins.isEmpty()) {
			registry.unregister(failedPlugins.toArray(new String[]{}));
			LOGGER.debug("Found : " + failedPlugins.size() + " invalid plugins due to a limited license.");
		}
	}

	@Override
	public synchronized ResourceTypeDescriptor getResourceTypeDescriptor(String systemId) {
		ResourceTypeDescriptor result = null;
		ResourceTypeDescriptor descriptor = resTypeDescriptors.get(systemId);
		if (descriptor != null) {
			// Callers get a clone, never the cached instance; an unknown id yields null.
			result = (ResourceTypeDescriptor) descriptor.clone();
		}
		return result;
	}

	@Override
	public synchronized List<ResourceTypeDescriptor> getResourceTypeDescriptors() {
		List<ResourceTypeDescriptor> result = new ArrayList<ResourceTypeDescriptor>();
		for (ResourceTypeDescriptor descriptor : resTypeDescriptors.values()) {
			// Unlicensed descriptors are left out here and are served only by the non-licensed
			// getters.
			if (descriptor.isLicensed()) {
				ResourceTypeDescriptor clone = (ResourceTypeDescriptor) descriptor.clone();
				result.add(clone);
			}
		}
		return result;
	}

	@Override
	public synchronized List<ResourceGroupDescriptor> getResourceGroupDescriptors() {
		List<ResourceGroupDescriptor> result = new ArrayList<ResourceGroupDescriptor>();
		for (ResourceGroupDescriptor descriptor : resGroupDescriptors.values()) {
			result.add((ResourceGroupDescriptor) descriptor.clone());
		}
		return result;
	}

	@Override
	public synchronized ResourceGroupDescriptor getResourceGroupDescriptor(String name) {
		if (null != resGroupDescriptors && resGroupDescriptors.containsKey(name)) {
			return (ResourceGroupDescriptor) resGroupDescriptors.get(name).clone();
		}
		return null;
	}

	@Override
	public synchronized List<FailureDescriptor> getFailureDescriptors() {
		List<FailureDescriptor> result = new ArrayList<FailureDescriptor>();
		for (FailureDescriptor descriptor : this.failedDescriptors) {
			FailureDescriptor clone = (FailureDescriptor) descriptor.clone();
			result.add(clone);
		}
		return result;
	}

	@Override
	public synchronized List<ResourceTypeDescriptor> getNonLicensedDescriptors() {
		List<ResourceTypeDescriptor> result = new ArrayList<ResourceTypeDescriptor>();
		for (ResourceTypeDescriptor descriptor : this.resTypeDescriptors.values()) {
			if (!descriptor.isLicensed()) {
				result.add((ResourceTypeDescriptor) descriptor.clone());
			}
		}
		return result;
	}

	@Override
	public synchronized ResourceTypeDescriptor getNonLicensedDescriptor(String systemId) {
		ResourceTypeDescriptor result = null;
		ResourceTypeDescriptor descriptor = this.resTypeDescriptors.get(systemId);
		if ((descriptor != null) && (!descriptor.isLicensed())) {
			result = (ResourceTypeDescriptor) descriptor.clone();
		}
		return result;
	}

	@Override
	public synchronized List<FailureDescriptor> getFailedResourceGroupDescriptors() {
		return clone(failedRGDescriptors);
	}

	@Override
	public synchronized List<FailureDescriptor> getMissingResourceGroups() {
		return clone(missingRGDescriptors.values());
	}

	@Override
	public synchronized List<FailureDescriptor> getUnacceptedResourceGroupDescriptors() {
		return clone(unacceptedRGDescriptors.values());
	}

	/**
	 * Builds a fresh list of clones, so the returned list and its elements are not the ones held
	 * in the caches.
	 */
	private List<FailureDescriptor> clone(Collection<FailureDescriptor> descriptors) {
		List<FailureDescriptor> result = new ArrayList<FailureDescriptor>();
		for (FailureDescriptor descriptor : descriptors) {
			FailureDescriptor clone = (FailureDescriptor) descriptor.clone();
			result.add(clone);
		}
		return result;
	}

	@Override
	public synchronized void addMissingResourceTypeDescriptor(ResourceType resourceType) {
		String systemId = resourceType.getSystemId();
		String name = resourceType.getName();

		// The failure list is searched by id against the system id; an existing failure for that
		// id makes the call a no-op.
		for (FailureDescriptor descriptor : this.failedDescriptors) {
			if (systemId.equals(descriptor.getId())) {
				return;
			}
		}
		// This failure has no plugin id, so removeResourceTypeFailureDescriptors later drops it
		// only by matching the system id.
		FailureDescriptor descriptor = new FailureDescriptor();
		descriptor.setId(systemId);
		descriptor.setName(name);
		String msg = "The Plugin for Resource Type: " + name + "[" + systemId + "] is missing or is invalid.";
		descriptor.setSummaryMessage(msg);
		failedDescriptors.add(descriptor);
	}

	@Override
	public synchronized void notifyMissingResourceGroup(String name, String systemID) {
		LOGGER.debug("Missing Resource Group | Name: " + name + " System ID: " + systemID);
		FailureDescriptor failureDescriptor = missingRGDescriptors.get(name);
		// Later reports for the same name are ignored, including a different system id; the entry
		// lasts until a change for that name arrives.
		if (failureDescriptor == null) {
			failureDescriptor = new FailureDescriptor();
			failureDescriptor.setId(systemID);
			failureDescriptor.setName(name);
			failureDescriptor.addErrorMessage("Plugin is missing.");
			missingRGDescriptors.put(name, failureDescriptor);
		}
	}

	@Override
	public synchronized void notifyUnacceptedResourceGroupDescriptor(ResourceGroupDescriptor descriptor,
		Collection<String> messages) {
		LOGGER.debug("Resource Group Descriptor: " + descriptor + "\nMessages: " + messages);

		FailureDescriptor failureDescriptor = this.unacceptedRGDescriptors.get(descriptor.getName());

		// The first report for a name fixes the id, plugin id and extension id; later reports only
		// add messages.
		if (failureDescriptor == null) {
			failureDescriptor = new FailureDescriptor();
			failureDescriptor.setName(descriptor.getName());
			failureDescriptor.setId(descriptor.getSystemId());
			failureDescriptor.setPluginId(descriptor.getPluginId());
			failureDescriptor.setExtensionId(descriptor.getExtensionId());
			this.unacceptedRGDescriptors.put(descriptor.getName(), failureDescriptor);
		}
		failureDescriptor.addErrorMessages(messages);
		String pluginId = failureDescriptor.getPluginId();
		// The plugin id of the stored failure, not of the new descriptor, is unregistered, and
		// this happens on every call once the id is known.
		if (pluginId != null) {
			this.pluginManager.getRegistry().unregister(new String[] {
				pluginId
			});
		}
	}

	@Override
	public synchronized void notifyUnacceptedResourceGroupDescriptor(ResourceGroupDescriptor descriptor,
		String message) {
		LOGGER.debug("Resource Group Descriptor: " + descriptor + "\nMessage: " + message);
		// Wraps the single message so both overloads share one path.
		Collection<String> messages = new ArrayList<String>();
		messages.add(message);
		notifyUnacceptedResourceGroupDescriptor(descriptor, messages);
	}

	public String getColleagueName() {
		return getServiceName();
	}

	public ColleaguePriority getColleaguePriority() {
		return ColleaguePriority.NORMAL;
	}

	public void receive(WorkflowEvent event) {

		// Other event types reach this colleague but are ignored.
		if (event instanceof PluginChangeEvent) {
			handlePluginChangeEvent((PluginChangeEvent)event);
		}
	}

	@Override
	public synchronized void start() {

		LOGGER.debug("The plugin management service is starting...");

		// STARTING goes out before any loading, and STARTED only after the scheduler runs and the
		// mediator registration is done.
		DefaultMediator.getInstance().sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));

		// Must exist before the load methods, which call it for every extension.
		this.extensionHandler = new PluginExtensionHandler();

		IntegrityCheckReport report = extensionHandler.getReport(pluginManager);

		// Types must be loaded before checkLicense, which counts and ranks resTypeDescriptors.
		loadResourceTypeDescriptors(report);
		loadResourceGroupDescriptors(report);

		checkLicense();

		// The scheduler is created before register, so a plugin change event delivered right after
		// registration finds a scheduler to use.
		this.pluginChangeScheduler = new Scheduler(SCHEDULER_NAME, 1, 1);
		this.pluginChangeScheduler.start();

		DefaultMediator.getInstance().register(this);

		DefaultMediator.getInstance().sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));

		LOGGER.debug("The plugin management service has started.");
	}

	@Override
	public synchronized void stop() {

		LOGGER.debug("The plugin management service is stopping...");

		DefaultMediator.getInstance().sendAsync(new ServiceEvent(this, ServiceEvents.STOPPING));

		// receive dereferences pluginChangeScheduler, so the colleague leaves the mediator before
		// the scheduler is stopped and set to null.
		DefaultMediator.getInstance().unregister(this);

		if (this.pluginChangeScheduler != null) {
			this.pluginChangeScheduler.stop();
			this.pluginChangeScheduler = null;
		}

		// numOfLicResTypes is kept, so a later start applies the same limit.
		this.resGroupDescriptors.clear();
		this.resTypeDescriptors.clear();
		this.failedDescriptors.clear();
		this.failedRGDescriptors.clear();
		this.missingRGDescriptors.clear();
		this.unacceptedRGDescriptors.clear();
		DefaultMediator.getInstance().sendAsync(new ServiceEvent(this, ServiceEvents.STOPPED));
		LOGGER.debug("The plugin management service has stopped.");
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	private void handlePluginChangeEvent(PluginChangeEvent event) {
		LOGGER.info("Received plugin change notification[" + event.getPluginFolder() + "] for "
				+ event.getPluginChangeType());
		// Every event schedules its own task, so a burst of N events schedules N tasks that
		// debounce against each other through the queue size.
		pendingEvents.offer(event);
		this.pluginChangeScheduler.schedule(new PluginChangeRunnable());
	}

	private class PluginChangeRunnable implements Callable<Void> {
		@Override
		public Void call() throws Exception {
			try {
				// A snapshot taken before the sleep; a different size afterwards means the queue
				// changed during the wait.
				int pendingEventCount = pendingEvents.size();
				Thread.sleep(POLL_TIME);
				// A change in size means another event arrived, so this task returns and leaves
				// the batch to a task scheduled for that event. Example: if one event is queued
				// and a second arrives during the sleep, the size goes from 1 to 2 and this task
				// exits.
				if (pendingEventCount != pendingEvents.size()) {
					return null;
				}
				processPendingEvents();
			} catch (InterruptedException e) {
				LOGGER.debug("Interrupted when processing pending plugin change events.", e);
			} catch (Exception e) {
				// Failures are logged and swallowed, so the scheduler keeps running for later
				// tasks.
				LOGGER.error("Failure when processing plugin change events.", e);
			}
			return null;
		}
	}

	private void processPendingEvents() {
		List<PluginChangeEvent> copy = null;
		// The batch is moved out with drainTo, so an event offered meanwhile is either taken or stays queued.
		// Only handleUpdatedDescriptors runs under the manager's monitor, so the slow change
		// processing does not block the getters.
		synchronized (pendingEvents) {
			copy = new ArrayList<PluginChangeEvent>();
			pendingEvents.drainTo(copy);
		}
		int eventCount = copy.size();
		// Empty when an earlier task already drained the batch.
		if (eventCount == 0) {
			return;
		}
		PluginChangeHandler changeHandler = new PluginChangeHandler();
		// The whole drained batch goes to one handler, which returns the resulting type and group
		// descriptors.
		PluginChangeResult result = changeHandler.processEvents(pluginManager, copy);

		handleUpdatedDescriptors(result);
	}

	/**
	 * Runs under the manager monitor so getters never see a batch half applied; types are handled
	 * before groups.
	 */
	synchronized private void handleUpdatedDescriptors(PluginChangeResult result) {
		handleUpdatedResourceTypeDescriptors(result.getResourceTypeDescriptors());
		handleUpdatedResourceGroupDescriptors(result.getResourceGroupDescriptors());
	}

	private void handleUpdatedResourceTypeDescriptors(List<WatchPointDescriptor> descriptors) {
		List<FailureDescriptor> failures = new ArrayList<FailureDescriptor>();
		for (WatchPointDescriptor descriptor : descriptors) {
			if (descriptor instanceof ResourceTypeDescriptor) {
				ResourceTypeDescriptor type = (ResourceTypeDescriptor)descriptor;
				String systemId = type.getSystemId();
				String pluginId = type.getPluginId();

				// The old entry is read before anything changes, so the change event can carry
				// both old and new.
				ResourceTypeDescriptor oldType = this.resTypeDescriptors.get(systemId);
				// Failures recorded earlier for this plugin, or for this system id without a
				// plugin id, are cleared whether the update is accepted or becomes a duplicate.
				removeResourceTypeFailureDescriptors(pluginId, systemId);
				// Only a different plugin owning the same system id counts as a duplicate; the
				// same plugin, or a new id, replaces the cached descriptor.
				if ((oldType != null) && (!oldType.getPluginId().equals(pluginId))) {
					// duplicate id failure
					failures.add(this.extensionHandler.buildDescriptorForDuplicateKey(type));
				} else {
					// replace the old descriptor
					resTypeDescriptors.put(systemId, type);
					// notify
					ResourceTypeDescriptor clone = (ResourceTypeDescriptor) type.clone();
					// oldType is null when the system id is new to the cache.
					WorkflowEvent event = new ResourceTypeDescriptorChangeEvent(clone, oldType);
					DefaultMediator.getInstance().sendAsync(event);
					LOGGER.debug("Cached descriptor " + type + " for resource type plugin.");
				}
			}
		}
		// handle all failures afterwards, in order to ignore the failure if a valid
		// plugin come later in the same change set
		for (WatchPointDescriptor descriptor : descriptors) {
			if (descriptor instanceof FailureDescriptor) {
				FailureDescriptor failure = (FailureDescriptor)descriptor;
				String systemId = failure.getId();
				String pluginId = failure.getPluginId();
				removeResourceTypeFailureDescriptors(pluginId, systemId);
				ResourceTypeDescriptor currentDescriptor = resTypeDescriptors.get(systemId);
				// Example: a batch holding a failure for id X and a valid type for id X from
				// another plugin caches the type in the first loop, so this lookup finds X and the
				// failure is dropped.
				if (currentDescriptor == null) {
					failures.add(failure);
					LOGGER.debug("Cached failure for resource type plugin[" + pluginId + "]");
				} else {
					LOGGER.debug("Ignoring invalid resource type plugin: " + failure);
				}
			}
		}
		// Failures from this batch are appended only after clearing, so they do not remove each
		// other.
		this.failedDescriptors.addAll(failures);
		unregisterPlugins(failures);
	}

	private void removeResourceTypeFailureDescriptors(String pluginId, String systemId) {
		for (Iterator<FailureDescriptor> iterator = failedDescriptors.iterator(); iterator.hasNext();) {
			FailureDescriptor failureDescriptor = iterator.next();
			// A match on plugin id removes the failure regardless of its system id.
			if ((pluginId != null) && (pluginId.equals(failureDescriptor.getPluginId()))) {
				iterator.remove();
			} else if (failureDescriptor.getPluginId() == null) {
				if ((systemId != null) && (systemId.equals(failureDescriptor.getId()))) {
					iterator.remove();
				}
			}
		}
	}

	private void handleUpdatedResourceGroupDescriptors(List<WatchPointDescriptor> descriptors) {
		List<FailureDescriptor> failures = new ArrayList<FailureDescriptor>();
		for (WatchPointDescriptor descriptor : descriptors) {
			if (!(descriptor instanceof ResourceGroupDescriptor)) {
				continue;
			}
			ResourceGroupDescriptor group = (ResourceGroupDescriptor)descriptor;
			String name = group.getName();
			String pluginId = group.getPluginId();

			// Groups are matched by name, so the duplicate check compares plugin ids for the same
			// group name.
			ResourceGroupDescriptor oldGroup = this.resGroupDescriptors.get(name);
			removeResourceGroupFailureDescriptors(pluginId, name);
			if ((oldGroup != null) && (!oldGroup.getPluginId().equals(group.getPluginId()))) {
				// duplicate name failure
				failures.add(this.extensionHandler.buildDescriptorForDuplicateKey(group));
			} else {
				// replace the old descriptor
				resGroupDescriptors.put(name, group);
				// notify
				ResourceGroupDescriptor clone = (ResourceGroupDescriptor) group.clone();
				// oldGroup is null when the name is new to the cache.
				WorkflowEvent event = new ResourceGroupDescriptorChangeEvent(clone, oldGroup);
				DefaultMediator.getInstance().sendAsync(event);
				LOGGER.debug("Cached resource group descriptor " + group + " for plugin update.");
			}
		}
		// handle all failures afterwards, in order to ignore the failure if a valid
		// plugin come later in the same change set
		for (WatchPointDescriptor descriptor : descriptors) {
			if (!(descriptor instanceof FailureDescriptor)) {
				continue;
			}
			FailureDescriptor failure = (FailureDescriptor)descriptor;
			String name = failure.getName();
			String pluginId = failure.getPluginId();
			removeResourceGroupFailureDescriptors(pluginId, name);
			// A group cached earlier in this batch or before it makes the failure be ignored.
			ResourceGroupDescriptor currentDescriptor = resGroupDescriptors.get(name);
			if (currentDescriptor == null) {
				failures.add(failure);
				LOGGER.debug("Cached failure for resource group plugin[" + pluginId + "]");
			} else {
				LOGGER.debug("Ignoring invalid resource group plugin update: " + failure);
			}
		}
		this.failedRGDescriptors.addAll(failures);
		// Only the plugins behind failures kept in this batch are unregistered.
		unregisterPlugins(failures);
	}

	private void removeResourceGroupFailureDescriptors(String pluginId, String groupName) {
		for (Iterator<FailureDescriptor> iterator = failedRGDescriptors.iterator(); iterator.hasNext();) {
			FailureDescriptor failureDescriptor = iterator.next();
			if ((pluginId != null) && (pluginId.equals(failureDescriptor.getPluginId()))) {
				iterator.remove();
			} else if (failureDescriptor.getPluginId() == null) {
				// Failures without a plugin id are matched by group name, mirroring the resource
				// type rule.
				if ((groupName != null) && (groupName.equals(failureDescriptor.getName()))) {
					iterator.remove();
				}
			}
		}
		// Any update or failure for a group name also clears its missing and unaccepted reports,
		// so later notifications for that name start fresh.
		this.missingRGDescriptors.remove(groupName);
		unacceptedRGDescriptors.remove(groupName);
	}
}
