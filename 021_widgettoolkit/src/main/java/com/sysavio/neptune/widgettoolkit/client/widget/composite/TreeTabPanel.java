/*
 * Keeps a tree of menu, tab and action nodes under a root node and turns it into a menu bar, with
 * the selected tab's widget shown in a center container below it. Callers fill the tree through
 * getRootMenu and then call doLayout; until then the bar holds only a loading item. Navigation
 * starts either from a menu click or from setActiveTab, which splits the token into a queue of
 * names for the NodeActivator visitor to walk down from the root. Both paths end in
 * TabNode.activatePanel. It hands the old widget back to currentFactory, installs a fresh instance
 * and gives the tab's listener the rest of the path. The tab's reverse listener prefixes the tab's
 * own token and passes the result to frameworkListener.
 */
package com.sysavio.neptune.widgettoolkit.client.widget.composite;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;
import com.sysavio.neptune.widgettoolkit.client.application.WidgetFactory;
import com.sysavio.neptune.widgettoolkit.client.i18n.NeptuneWidgetConstants;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.LabelWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.MenuBarWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.container.HorizontalContainer;
import com.sysavio.neptune.widgettoolkit.client.widget.container.SimpleContainer;
import com.sysavio.neptune.widgettoolkit.client.widget.container.VerticalContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * A panel that lays out its tabs as a tree of menus in a menu bar and shows the
 * selected tab's widget below it.
 * 
 * Child panels are located using anchors. So if you create a tab name called
 * SOMETHING with a sub-tab SOMETHING_ELSE, the anchor could be something like
 * #SOMETHING.SOMETHING_ELSE. Parameters starting with '?' may follow the token.
 * 
 * The tree has to be built manually, assigning each tab to its parent menu node.
 *
 */
public class TreeTabPanel extends Composite implements INeptuneWidget {

    private final VerticalContainer mainContainer;
    private final MenuBarWidget tabMenuBar;
    private final SimpleContainer centerContainer;
    /**
     * Named "" so it adds nothing to tokens; its direct sub-nodes become the top-level menu items
     * in doLayout.
     */
    private final MenuNode rootNode;
    /**
     * Factory that produced the widget now in centerContainer, so that widget can be released to
     * it before being replaced; null after an invalid-page display.
     */
    private WidgetFactory currentFactory;
    private final List<Listener> listeners;
    /**
     * Receives full anchors built by each tab's reverse listener.
     */
    private final AnchorChangeListener frameworkListener;

    // Localized constants
    private NeptuneWidgetConstants constants = (NeptuneWidgetConstants) GWT.create(NeptuneWidgetConstants.class);

    public static interface AnchorChangeListener {

        public void anchorChanged(String anchor);
    }

    public static interface Listener {

        public void tabChanged(TabNode tab);
    }

    public static interface NodeVisitor {

        void visit(MenuNode node);

        void visit(TabNode node);
        
        void visit(ActionNode node);
    }

    public abstract class Node {

        protected final String name;
        protected final String displayName;
        /**
         * Set only by MenuNode.addNode; stays null for the root, which ends the recursion in
         * constructToken.
         */
        protected MenuNode parentNode;

        protected Node(String name) {
            this.name = name;
            this.displayName = name;
        }

        protected Node(String name, String displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        protected abstract MenuItem createMenuItem();

        public abstract void accept(NodeVisitor visitor);

        public String getDisplayName() {

            return this.displayName;
        }
    }

    public final class MenuNode extends Node {

        private final List<Node> subNodes = new ArrayList<Node>();
        /**
         * Used for token navigation. A duplicate name overwrites the map entry while subNodes
         * keeps both, so the menu shows both but a token reaches only the last one added.
         */
        private final Map<String, Node> nameToSubNode = new HashMap<String, Node>();

        private MenuNode(String name, String displayName) {
            super(name, displayName);
        }

        /**
         * Linear scan that skips tab and action children and returns the first menu child with
         * that name, or null if there is none.
         */
        public MenuNode getMenuNode(String name) {

            Node node = null;
            for (Node nextNode : this.subNodes) {

                if (nextNode instanceof MenuNode && nextNode.name.equals(name)) {
                    node = nextNode;
                    break;
                }
            }

            return (MenuNode) node;
        }

        @Override
        protected MenuItem createMenuItem() {

            // Vertical submenu built recursively from the children present now, so nodes added
            // later appear only after another doLayout.
            final MenuBar subMenu = new MenuBar(true);
            for (Node subNode : this.subNodes) {
                subMenu.addItem(subNode.createMenuItem());
            }

            return new MenuItem(this.displayName, subMenu);
        }

        public MenuNode addMenuNode(String name, String displayName) {

            final MenuNode subMenuNode = new MenuNode(name, displayName);
            addNode(subMenuNode);
            return subMenuNode;
        }

        public TabNode addTabNode(String name, String displayName, WidgetFactory factory,
                AnchorChangeListener tabListener) {

            final TabNode panelTabNode = new TabNode(name, displayName, factory, tabListener);
            addNode(panelTabNode);
            return panelTabNode;
        }

        public TabNode addTabNode(String name, WidgetFactory factory) {

            return addTabNode(name, name, factory, null);
        }
        
        public ActionNode addActionNode(String name, String displayName, Runnable runnable) {

            final ActionNode actionNode = new ActionNode(name, displayName, runnable);
            addNode(actionNode);
            return actionNode;
        }

        private void addNode(Node node) {
            this.subNodes.add(node);
            node.parentNode = this;
            this.nameToSubNode.put(node.name, node);
        }

        @Override
        public void accept(NodeVisitor visitor) {

            visitor.visit(this);
        }
    }
    
    public final class ActionNode extends Node {

        private final Runnable runnable;

        public ActionNode(String name, String displayName, Runnable runnable) {
            super(name, displayName);
            this.runnable = runnable;
        }

        @Override
        public void accept(NodeVisitor visitor) {
            
            visitor.visit(this);
        }

        @Override
        protected MenuItem createMenuItem() {

            return new MenuItem(this.displayName, new Command() {

                @Override
                public void execute() {

                    runnable.run();
                }
            });
        }
    }

    public final class TabNode extends Node {

        private final WidgetFactory widgetFactory;
        private final AnchorChangeListener tabAnchorListener;
        private final AnchorChangeListener reverseAnchorListener;

        private TabNode(String name, String displayName, WidgetFactory widgetFactory,
                AnchorChangeListener tabListener) {
            super(name, displayName);

            this.widgetFactory = widgetFactory;
            this.tabAnchorListener = tabListener;
            // Turns an anchor reported by the tab's widget into a full one. For tab token "A.B",
            // "C" becomes "A.B.C", and "?x=1" is appended without a dot, giving "A.B?x=1".
            this.reverseAnchorListener = new AnchorChangeListener() {

                @Override
                public void anchorChanged(String anchor) {

                    StringBuilder realAnchor = new StringBuilder();
                    realAnchor.append(getToken());
                    if (!anchor.startsWith("?"))
                    {
                        realAnchor.append('.');
                    }
                    realAnchor.append(anchor);

                    frameworkListener.anchorChanged(realAnchor.toString());
                }
            };
        }

        private TabNode(String name, WidgetFactory widgetFactory) {
            this(name, name, widgetFactory, null);
        }

        /**
         * Joins the names from the top of the tree down to this tab with dots. The root's empty
         * name adds nothing, so tab B under menu A yields "A.B" with no leading dot.
         */
        public String getToken() {

            StringBuilder token = new StringBuilder();
            constructToken(this, token);

            return token.toString();
        }

        public AnchorChangeListener getReverseAnchorChangeListener() {

            return this.reverseAnchorListener;
        }

        public String getName() {

            return this.name;
        }

        public WidgetFactory getWidgetFactory() {

            return this.widgetFactory;
        }

        /**
         * Recurses to the parent first so that names come out top-down. A dot is added only once
         * the builder is non-empty, which is why the empty root name leaves no separator.
         */
        private void constructToken(Node node, StringBuilder builder) {

            if (node == null)
            {
                return;
            }

            constructToken(node.parentNode, builder);

            if (builder.length() > 0)
            {
                builder.append('.');
            }

            builder.append(node.name);
        }

        @Override
        protected MenuItem createMenuItem() {

            // A menu click activates with an empty queue and null params, so the tab's listener
            // receives "" and the panel listeners are notified.
            return new MenuItem(this.displayName, new Command() {

                @Override
                public void execute() {

                    activatePanel(true);
                }
            });
        }

        public void activatePanel(Queue<String> queue, String params,
                boolean notifyListener) {

            // Joins the path segments not yet consumed, then appends params. With [C, D] and
            // "?x=1" the tab listener gets "C.D?x=1".
            StringBuilder anchor = new StringBuilder();
            for (String bit : queue) {
                anchor.append(bit).append('.');
            }
            if (anchor.length() > 0) {
                anchor.setLength(anchor.length() - 1);
            }
            if (params != null) {
                anchor.append(params);
            }

            // The old widget goes back to the factory that created it before the container is
            // cleared and currentFactory is overwritten.
            if (currentFactory != null && centerContainer.getWidget() != null)
            {
                currentFactory.release(centerContainer.getWidget());
            }

            currentFactory = this.widgetFactory;
            centerContainer.clear();
            // A new instance is requested on every activation, even when the same tab is chosen
            // again.
            centerContainer.add(this.widgetFactory.getInstance());

            if (this.tabAnchorListener != null)
            {
                this.tabAnchorListener.anchorChanged(anchor.toString());
            }

            // Token navigation passes false, so listeners hear only of menu-driven tab changes.
            if (notifyListener)
            {
                for (Listener listener : listeners)
                {
                    listener.tabChanged(this);
                }
            }
        }

        public void activatePanel(boolean notifyListener) {

            activatePanel(new LinkedList<String>(), null, notifyListener);
        }

        @Override
        public void accept(NodeVisitor visitor) {

            visitor.visit(this);
        }
    }

    public TreeTabPanel(AnchorChangeListener frameworkListener, String username) {

        this.frameworkListener = frameworkListener;
        this.listeners = new ArrayList<Listener>();

        this.rootNode = new MenuNode("", "");
        this.tabMenuBar = new MenuBarWidget();

        this.mainContainer = new VerticalContainer();
        this.mainContainer.setWidth("100%");

        // Placeholder with a no-op command, removed by the clearItems call in doLayout.
        this.tabMenuBar.addItem(constants.loading(), new Command() {

            @Override
            public void execute() {
            }
        });
        
        final HorizontalContainer menuContainer = new HorizontalContainer();
        menuContainer.setWidth("100%");

        // The username is simply appended to the localized prefix.
        final LabelWidget loggedInAs = new LabelWidget(constants.loggedInAs() + username);
        loggedInAs.setStyleName("loggedIn");

        menuContainer.add(this.tabMenuBar);
        menuContainer.setCellHorizontalAlignment(this.tabMenuBar, HorizontalContainer.ALIGN_LEFT);

        menuContainer.add(loggedInAs);
        menuContainer.setCellHorizontalAlignment(loggedInAs, HorizontalContainer.ALIGN_RIGHT);

        this.mainContainer.add(menuContainer);
        
        this.centerContainer = new SimpleContainer();
        this.centerContainer.setStyleName("neptune-center-container");
        this.centerContainer.setSize("100%", "100%");
        this.mainContainer.add(this.centerContainer);
        this.mainContainer.setCellHorizontalAlignment(this.centerContainer, HorizontalContainer.ALIGN_CENTER);

        initWidget(mainContainer);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public MenuNode getRootMenu() {
        return rootNode;
    }

    /**
     * Rebuilds the whole bar from the current tree; it must be called again after the tree
     * changes.
     */
    public void doLayout() {
        this.tabMenuBar.clearItems();
        for (Node node : this.rootNode.subNodes)
        {
            this.tabMenuBar.addItem(node.createMenuItem());
        }
    }

    private final class NodeActivator implements NodeVisitor {

        /**
         * Shared by every activator in one walk, so each level consumes its segment and the tab
         * receives only what is left.
         */
        private final Queue<String> queue;
        private final String params;

        public NodeActivator(Queue<String> queue, String params) {
            this.queue = queue;
            this.params = params;
        }

        @Override
        public void visit(MenuNode menuNode) {

            // Path ended at a menu (for example a token naming only a menu), so the displayed
            // widget is left as it is.
            if (this.queue.peek() == null) {
                return;
            }

            String name = queue.remove();
            Node node = menuNode.nameToSubNode.get(name);

            if (node != null)
            {
                NodeActivator worker = new NodeActivator(this.queue, this.params);
                node.accept(worker);
            }
            else
            {
                // Unknown segment: the current widget is released and replaced by an invalid-page
                // message. Because currentFactory becomes null, that message is never handed to a
                // factory.
                if (currentFactory != null && centerContainer.getWidget() != null)
                {
                    currentFactory.release(centerContainer.getWidget());
                }
                currentFactory = null;
                centerContainer.clear();
                centerContainer.add(new InvalidPagePanel(constants.invalidURL()));
            }
        }

        @Override
        public void visit(TabNode panelTabNode) {

            // Passes the shared queue, now holding only the segments after this tab's name, to
            // become the tab's sub-anchor.
            panelTabNode.activatePanel(queue, this.params, false);
        }

        @Override
        public void visit(ActionNode node) {
            // Action nodes are only invoked through their menu command, never by activating a token.
        }
    }

    public void setActiveTab(String token) {

        String params = null;
        // Everything from the first '?' onward, '?' included, becomes params. "A.B?x=1" gives
        // params "?x=1" and token "A.B".
        int indexOfParams = token.indexOf('?');

        if (indexOfParams != -1)
        {
            params = token.substring(indexOfParams);
            token = token.substring(0, indexOfParams);
        }

        Queue<String> queue = new LinkedList<String>();
        // The limit of -1 keeps trailing empty segments. "A." yields [A, ""], and an empty token
        // yields [""], which matches no child and shows the invalid page unless a node is named
        // "".
        String[] tokenBits = token.split("\\.", -1);
        for (String tokenBit : tokenBits) {
            queue.add(tokenBit);
        }

        NodeActivator locator = new NodeActivator(queue, params);
        this.rootNode.accept(locator);
    }
}
