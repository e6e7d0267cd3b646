/*
 * Wraps a GWT DisclosurePanel in a Composite so it can be used as a one-child Neptune container.
 * Each constructor builds the panel and then calls initializeWidget. That method installs an inner
 * SimplePanel as the panel's content and re-fires the panel's open and close events with this
 * container as their source. The HasWidgets methods act on that inner wrapper, while header,
 * animation and open state go straight to the panel.
 */
package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasCloseHandlers;
import com.google.gwt.event.logical.shared.HasOpenHandlers;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.DisclosurePanelImages;
import com.google.gwt.user.client.ui.HasAnimation;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

import java.util.Iterator;

/**
 * Wrapper of the GWT DisclosurePanel as a Neptune widget. The content is
 * held in an inner SimplePanel, and open/close events of the panel are
 * re-fired with this container as their source.
 */
public class DisclosureContainer extends Composite implements HasOpenHandlers<DisclosureContainer>, HasCloseHandlers<DisclosureContainer>, HasWidgets, HasAnimation, INeptuneWidget {

    /**
     * Set by every constructor before initializeWidget runs, because that method uses it.
     */
    private DisclosurePanel panel;
    /**
     * Stays the panel's content for the container's whole life; children are added to and removed
     * from it, never set on the panel directly.
     */
    private SimplePanel contentWrapper;
    
    public DisclosureContainer() {
        this.panel = new DisclosurePanel();
        initializeWidget();
    }

    public DisclosureContainer(String headerText) {
        this.panel = new DisclosurePanel(headerText);
        initializeWidget();
    }

    public DisclosureContainer(String headerText, boolean isOpen) {
        this.panel = new DisclosurePanel(headerText, isOpen);
        initializeWidget();
    }

    public DisclosureContainer(Widget header) {
        this.panel = new DisclosurePanel(header);
        initializeWidget();
    }

    public DisclosureContainer(Widget header, boolean isOpen) {
        this.panel = new DisclosurePanel(header, isOpen);
        initializeWidget();
    }

    public DisclosureContainer(DisclosurePanelImages images, String headerText, boolean isOpen) {
        this.panel = new DisclosurePanel(images, headerText, isOpen);
        initializeWidget();
    }
    
    /**
     * Must run exactly once per constructor. initWidget comes last, after the handlers and the
     * content wrapper are in place.
     */
    private void initializeWidget() {
        // Re-fires the panel's open/close events with this container as source.
        final class EventDelegator implements OpenHandler<DisclosurePanel>, CloseHandler<DisclosurePanel> {
            @Override
            public void onOpen(OpenEvent<DisclosurePanel> event) {
                delegateEvent(DisclosureContainer.this, event);
            }
            @Override
            public void onClose(CloseEvent<DisclosurePanel> event) {
                delegateEvent(DisclosureContainer.this, event);
            }
            
        }
        // A single delegator instance serves both event kinds.
        EventDelegator delegator = new EventDelegator();
        panel.addOpenHandler(delegator);
        panel.addCloseHandler(delegator);
        contentWrapper = new SimplePanel();
        panel.setContent(contentWrapper);
        initWidget(panel);
    }

    @Override
    public HandlerRegistration addOpenHandler(
            OpenHandler<DisclosureContainer> handler) {
        // Registers on this composite's own handlers, so listeners receive the events re-fired by
        // the delegator rather than the inner panel's originals.
        return addHandler(handler, OpenEvent.getType());
    }

    @Override
    public HandlerRegistration addCloseHandler(
            CloseHandler<DisclosureContainer> handler) {
        return addHandler(handler, CloseEvent.getType());
    }

    @Override
    public void add(Widget w) {
        // A second add is rejected because getContent is non-null once a child exists; setContent
        // replaces the child instead.
        if(getContent() != null)
            throw new IllegalStateException("DisclosureContainer can only contain one child widget");
        contentWrapper.add(w);
    }

    @Override
    public boolean remove(Widget w) {
        // Returns false when w is not the wrapper's current child.
        return contentWrapper.remove(w);
    }

    @Override
    public void clear() {
        contentWrapper.clear();
    }

    @Override
    public Iterator<Widget> iterator() {
        return contentWrapper.iterator();
    }

    @Override
    public boolean isAnimationEnabled() {
        return panel.isAnimationEnabled();
    }

    @Override
    public void setAnimationEnabled(boolean enable) {
        panel.setAnimationEnabled(enable);
    }

    public Widget getContent() {
        // Null while no child has been added or set.
        return contentWrapper.getWidget();
    }

    public Widget getHeader() {
        return panel.getHeader();
    }

    public HasText getHeaderTextAccessor() {
        return panel.getHeaderTextAccessor();
    }

    public boolean isOpen() {
        return panel.isOpen();
    }

    public void setContent(Widget content) {
        // Replaces any existing child without the single-child check that add makes; passing null
        // clears it.
        contentWrapper.setWidget(content);
    }

    public void setHeader(Widget headerWidget) {
        panel.setHeader(headerWidget);
    }

    public void setOpen(boolean isOpen) {
        // Open state changes make the panel fire its events, which reach this container's handlers
        // through the delegator.
        panel.setOpen(isOpen);
    }

}
