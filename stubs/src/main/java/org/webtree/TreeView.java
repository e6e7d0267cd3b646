// Stand-in for org.webtree.TreeView (webtree tree-view tag library, not on any registry): the state of one tree
// on a page, kept in the session between requests: which nodes are open and selected, and how the renderer makes
// its links (selfHref, the page's own URL to which "&expand=ID" and the like are added), its icons (imagePath and
// theme) and its calls to the page's JavaScript listeners.
package org.webtree;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class TreeView implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<String> openNodes = new LinkedHashSet<>();
    private final Set<String> selectedNodes = new LinkedHashSet<>();
    private String selfHref = "?";
    private String imagePath = "images/tree";
    private String theme;
    private String customExpandListener;
    private String customCollapseListener;
    private String customSelectListener;

    public TreeView() {
    }

    /**
     * @param selfHref  the page's URL with its query started, e.g. "/workflow/repository.do?method=getRepository"
     * @param imagePath the folder of the tree icons
     */
    public TreeView(String selfHref, String imagePath) {
        this.selfHref = selfHref;
        this.imagePath = imagePath;
    }

    /** Applies the user's request: expand opens the node, collapse closes it, select makes it the one selected. */
    public void processTreeMessage(TreeMessage message) {
        if (message == null || message.getId() == null) {
            return;
        }
        switch (message.getType()) {
            case TreeMessage.EXPAND:
                addOpenNode(message.getId());
                break;
            case TreeMessage.COLLAPSE:
                removeOpenNode(message.getId());
                break;
            case TreeMessage.SELECT:
                removeSelectedNodes();
                addSelectedNode(message.getId());
                break;
            default:
                break;
        }
    }

    public synchronized void addOpenNode(String id) {
        openNodes.add(id);
    }

    public synchronized void removeOpenNode(String id) {
        openNodes.remove(id);
    }

    public synchronized String[] getOpenNodes() {
        return openNodes.toArray(new String[0]);
    }

    public synchronized boolean isNodeOpen(String id) {
        return openNodes.contains(id);
    }

    public synchronized void addSelectedNode(String id) {
        selectedNodes.add(id);
    }

    public synchronized void removeSelectedNodes() {
        selectedNodes.clear();
    }

    public synchronized String[] getSelectedNodes() {
        return selectedNodes.toArray(new String[0]);
    }

    public synchronized boolean isNodeSelected(String id) {
        return selectedNodes.contains(id);
    }

    public String getSelfHref() {
        return selfHref;
    }

    public void setSelfHref(String selfHref) {
        this.selfHref = selfHref;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /** A sub-folder of imagePath with another icon set; null for none. */
    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    /** Name of a page JavaScript function called with the node id after an expand; null for none. */
    public String getCustomExpandListener() {
        return customExpandListener;
    }

    public void setCustomExpandListener(String customExpandListener) {
        this.customExpandListener = customExpandListener;
    }

    public String getCustomCollapseListener() {
        return customCollapseListener;
    }

    public void setCustomCollapseListener(String customCollapseListener) {
        this.customCollapseListener = customCollapseListener;
    }

    public String getCustomSelectListener() {
        return customSelectListener;
    }

    public void setCustomSelectListener(String customSelectListener) {
        this.customSelectListener = customSelectListener;
    }
}
