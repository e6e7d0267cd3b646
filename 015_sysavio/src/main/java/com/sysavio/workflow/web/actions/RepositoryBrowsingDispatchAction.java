/*
 * Serves a SAN content repository browser as a tree that is filled in as the user opens it.
 * getRepository acts on one request parameter: expand, collapse or select, checked in that order,
 * or none of them. It edits the TreeData held in session attribute "data" and the TreeView held in
 * "view", then writes them back. Nodes come from the SANManagement service: a root with one child
 * per SAN drive, plus one level of folders that getTree adds under a node when it is opened. For a
 * non-root node found in the tree, getFiles fills the form's file list, and the chosen node id
 * becomes the form's current path.
 */
package com.sysavio.workflow.web.actions;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.sanmanager.SANManagement;
import com.sysavio.workflow.sanmanager.SANManagementException;
import com.sysavio.workflow.sanmanager.dto.SANFile;
import com.sysavio.workflow.sanmanager.dto.SANFolder;
import com.sysavio.workflow.sanmanager.entities.SANDrive;
import com.sysavio.workflow.web.entities.santree.ISANTreeNode;
import com.sysavio.workflow.web.entities.santree.SANTreeNode;
import com.sysavio.workflow.web.formbeans.RepositoryFile;
import com.sysavio.workflow.web.formbeans.RepositoryForm;
import com.sysavio.workflow.web.repositorybrowser.RepositoryBrowserConfig;
import com.sysavio.workflow.web.util.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.webtree.TreeData;
import org.webtree.TreeNode;
import org.webtree.TreeView;
import org.webtree.data.SimpleData;

public class RepositoryBrowsingDispatchAction extends BaseDispatchAction {

    private static final Logger logger = new TitleWoContextLogger(Logger
            .getLogger(RepositoryBrowsingDispatchAction.class));

    /**
     * Name of the forward that getRepository returns from every branch.
     */
    private static final String FORWARD_TO_REPOSITORY_BROWSING = "repositoryBrowsing";

    /**
     * The tree lives in the session between requests. A missing "data" attribute leaves rootNode
     * null, so getNode finds nothing and only a root rebuild produces a tree. Exceptions from the
     * SAN service go to the caller.
     */
    public ActionForward getRepository(final ActionMapping actionMapping, final ActionForm actionForm,
            final HttpServletRequest request, final HttpServletResponse response) throws Exception {

        final RepositoryForm repositoryForm = (RepositoryForm) actionForm;
        final HttpSession session = request.getSession();

        // Every branch overwrites this, so it always ends up as the form's current path.
        String strSelectedNodeId = "";
        List<RepositoryFile> files = new ArrayList<RepositoryFile>();

        TreeData data = (TreeData) session.getAttribute("data");
        final TreeView treeView = (TreeView) session.getAttribute("view");
        
        TreeNode rootNode = null;

        if (data != null) {
            rootNode = data.getRoot();
        } 
        // If Expand request, return first level expanded but nothing else
        if (request.getParameter("expand") != null) {
        	
        	strSelectedNodeId = request.getParameter("expand");
			logger.debug("User selected 'Expand' operation for SAN Tree Node: " + strSelectedNodeId);
			
			// The root id is matched case-insensitively here, so expanding the root rebuilds the
			// drive list rather than searching the stored tree.
			if (!isRootNode(strSelectedNodeId)) {
				ISANTreeNode aNode = (ISANTreeNode)getNode(rootNode, strSelectedNodeId);

				// Folders are fetched again only when the node is not already open. getTree
				// replaces the children in place, so the returned node is the same object, still
				// linked into the stored tree.
				if (!(isNodeOpen(request, strSelectedNodeId)) && (aNode != null)) {
					setSelectedNode(request, aNode.getId());
					aNode = getTree(aNode);
				}
				
				// Files are listed for the expanded node even when it was already open; the root
				// never gets a file listing.
				if (aNode != null && !isRootNode(aNode)) {
					files = getFiles(aNode);
					repositoryForm.setFiles(files);
				}
				
			} else {
				// A fresh root with only drive children replaces the whole stored tree, dropping
				// any folders loaded before.
				rootNode = getRootNode();
				data = new SimpleData(rootNode);
				strSelectedNodeId = rootNode.getId();
				setSelectedNode(request, rootNode.getId());
			}
			
			session.setAttribute("data", data);
        } else if (request.getParameter("collapse") != null) {
			strSelectedNodeId  = request.getParameter("collapse");
			
			logger.debug("User selected 'Collapse' operation for SAN Tree Node: " + strSelectedNodeId);
			// Descendant ids leave the view's open set first, while they can still be reached
			// through the children. The children are then removed, so a later expand reloads them
			// from the SAN.
			ISANTreeNode aNode = (ISANTreeNode)getNode(rootNode, strSelectedNodeId);
			if (aNode != null) {
				removeOpenNodesFromView(aNode, treeView);
				aNode.removeAllSANChildren();
				setSelectedNode(request, aNode.getId());
				
				if (!isRootNode(aNode)) {
					files = getFiles(aNode);
					repositoryForm.setFiles(files);
				}
			}
			session.setAttribute("view", treeView);
			session.setAttribute("data", data);
        }
        // Select command - want to select the current node and refresh files for that node
        else if (request.getParameter("select") != null) {
			strSelectedNodeId  = request.getParameter("select");

			ISANTreeNode aNode = (ISANTreeNode)getNode(rootNode, strSelectedNodeId);
			
			if (aNode != null) {
				if (!isRootNode(aNode)) {
					files = getFiles(aNode);
					repositoryForm.setFiles(files);
					
					// Unlike expand, select also marks the node open. A second select of the same
					// node lists its files again without fetching its folders again.
					if (!(isNodeOpen(request, strSelectedNodeId))) {
						setSelectedNode(request, aNode.getId());
						aNode = getTree(aNode);
						treeView.addOpenNode(aNode.getId());
					}
					
				} else if (!(isNodeOpen(request, strSelectedNodeId))) {
					rootNode = getRootNode();
					data = new SimpleData(rootNode);
					strSelectedNodeId = rootNode.getId();
					setSelectedNode(request, rootNode.getId());
					// aNode still points at the old root, but both roots were built by getRootNode
					// with the same id, so the new root is the one marked open.
					treeView.addOpenNode(aNode.getId());
				}
			}
			
			session.setAttribute("data", data);
			session.setAttribute("view", treeView);
        } else {
            if (data != null) {
            	/*
            	 * When the page first loads, we get in this branch 
            	 * data != null because we are reusing the session ...
            	 * but data obj is really stale
            	 * 
            	 *  - Need to recursively purge all children nodes
            	 *  - Need to purge all open nodes from the view
            	 */

            	if (rootNode != null) {
	                // The root's own id stays in the view's open set; only ids below it are
	                // cleared.
	                removeOpenNodesFromView(rootNode, treeView);
	                ((ISANTreeNode)rootNode).removeAllSANChildren();
            	}
            	session.setAttribute("view", treeView);
            	
            } 

            // The first page load, and any request without one of the three parameters, starts
            // from a new drive-level root.
            rootNode = getRootNode();
            data = new SimpleData(rootNode);
            strSelectedNodeId = rootNode.getId();
            setSelectedNode(request, rootNode.getId());
            session.setAttribute("data", data);

        }
        
        // When the root is chosen, this is the root's id, not a drive or folder location.
        repositoryForm.setCurrentPath(strSelectedNodeId);
        return actionMapping.findForward(FORWARD_TO_REPOSITORY_BROWSING);
    }

    /**
     * Creates the root node of the SANDrive tree. This will contain one level of children which are
     * the individual SAN Drives available within the infrastructure.
     */
    private ISANTreeNode getRootNode() throws SANManagementException {
    	
        ISANTreeNode rootNode = null;
        // The service is looked up again on every call. Each drive becomes a direct child built
        // from its path and name; folders under a drive load only when that drive is expanded or
        // selected.
        SANManagement sanManagement = (SANManagement) ServiceRegistry.getDefault().lookup(
        		SANManagement.class);
        
        List<SANDrive> drives = sanManagement.getAllSANDrives();

        rootNode = new SANTreeNode("Content Repository", "Content Repository", drives.size());
        
        // One debug entry lists every drive as name::path, one per line.
        String msg = "Browser Repository - SAN Drive Listing: ";
        for (SANDrive aDrive : drives) {
        	msg += "\n\tSAN Drive Name && Path: " + aDrive.getName() + "::" + aDrive.getPath();
        	ISANTreeNode childNode = new SANTreeNode(aDrive.getPath(), aDrive.getName(), 1);
        	rootNode.addSANChildNode(childNode);
        }
        logger.debug(msg);
        
        return rootNode;
    }

    /**
     * Gets the tree structure down one level for the given node
     */
    private ISANTreeNode getTree(ISANTreeNode treeNode) throws SANManagementException {
    	
    	SANManagement sanManagement = (SANManagement) ServiceRegistry.getDefault().lookup(
        		SANManagement.class);
    	
        // The listing is fetched before the old children are removed, so if the service throws,
        // the node keeps its previous children. Clearing them next stops repeated loads from
        // stacking duplicate folder nodes.
        List<SANFolder> folders = sanManagement.getFolderListing(treeNode.getId());
        
        /*
         * Remove any children under this node because we are going to create new ones
         */

		treeNode.removeAllSANChildren();
        
        for (SANFolder aFolder : folders) {
        	// Each folder child is given the folder's child folder count from the listing.
        	ISANTreeNode childNode = new SANTreeNode(aFolder.getAbsolutePath(), aFolder.getName(), aFolder.getChildFolderCount());
        	treeNode.addSANChildNode(childNode);
        }

        return treeNode;
    }

    /**
     * Gets the named node from the current tree. 
     */
    private TreeNode getNode(final TreeNode treeNode, final String nodeId) {
        // Depth-first, pre-order search that returns the first node whose id equals nodeId
        // exactly, case included. A null start node or no match gives null. For root, then drive,
        // then folder, the root is checked first, then the drive, then the folder.
        if (treeNode == null || StringUtils.equals(treeNode.getId(), nodeId)) {
            return treeNode;
        }
        
        final TreeNode[] children = treeNode.getChildren();
        
        for (int i = 0; i < children.length; i++) {
        	final TreeNode aNode = getNode(children[i], nodeId);
            if (aNode != null) {
                return aNode;
            }
        }

        return null;
    }
    


    /**
     * Remove open nodes and all their children from the view
     */
    private void removeOpenNodesFromView(final TreeNode treeNode, TreeView treeView) {

    	// Clears the open state of every descendant of treeNode: first the direct children, then a
    	// recursion into each child. The id of treeNode itself is left alone.
    	final TreeNode[] children = treeNode.getChildren();
        
        for (int i = 0; i < children.length; i++) {
            treeView.removeOpenNode(children[i].getId());
        }
        
        for (int i = 0; i < children.length; i++) {
        	removeOpenNodesFromView(children[i], treeView);
        }
    }
    
    /**
     * Gets the list of files under the given node
     */
    private List<RepositoryFile> getFiles(final TreeNode treeNode) throws Exception {
    	
        List<SANFile> files = null;
        SANManagement sanManagement = (SANManagement) ServiceRegistry.getDefault().lookup(
        		SANManagement.class);
        // The file listing and the link setting both use the node's id. The link setting is read
        // once per call, and when it is on, each file gets a search URL built from its absolute
        // path.
        files = sanManagement.getFileListing(treeNode.getId());
        
        // Should we show links?
        boolean linkEnabled = RepositoryBrowserConfig.getInstance().isLinkEnabled(treeNode.getId());
        
        final List<RepositoryFile> repositoryFiles = new ArrayList<RepositoryFile>();
        for (SANFile aFile : files) {
            RepositoryFile repositoryFile = new RepositoryFile();
            repositoryFile.setName(aFile.getName());
            repositoryFile.setSize(aFile.getLength());
            // The last-modified value is read as epoch milliseconds before it is formatted.
            repositoryFile.setModifiedDate(CommonUtils.formatTime(new Date(aFile.getLastModified())));
            
            // Set link if link is configured
            if (linkEnabled) {
            	repositoryFile.setSearchURL(RepositoryBrowserConfig.getInstance().getSearchURL(aFile.getAbsolutePath()));
            }
            
            repositoryFiles.add(repositoryFile);
        }
        return repositoryFiles;
    }

    private boolean isNodeOpen(final HttpServletRequest request, final String nodeId) {
        boolean isOpen = false;
        
        // A null id counts as not open. Otherwise the id must exactly match one of the open ids
        // held by the session's view.
        if (nodeId == null) {
        	return isOpen;
        }
        
        TreeView treeView = (TreeView) request.getSession().getAttribute("view");
        String[] openNodeIds = treeView.getOpenNodes();
        for (String anOpenNodeId : openNodeIds) {
            if (anOpenNodeId.equals(nodeId)) {
                isOpen = true;
                break;
            }
        }
        
        return isOpen;
    }
    
    /**
     * Set the selected node in the TreeView
     */
    private void setSelectedNode(final HttpServletRequest request, final String nodeId) {
    	
        final HttpSession session = request.getSession();
        final TreeView treeView = (TreeView) session.getAttribute("view");
        // Keeps at most one selected node, because earlier selections are cleared first. With no
        // view in the session, nothing happens.
        if (treeView != null) {
        	// Remove any existing selected nodes from the view
            treeView.removeSelectedNodes();

            // Add the specified node to the view
            treeView.addSelectedNode(nodeId);
            
        	// Put the tree view back on the session so the update persists
            session.setAttribute("view", treeView);
        }
    }

    /**
     * Is this node the magic root node?
     */
    private boolean isRootNode(final TreeNode node) {
    	
    	// A null node is passed on as a null id, which never counts as the root.
    	String nodeId = (node != null ? node.getId() : null);
    	return (isRootNode(nodeId));
    }

    /**
     * Is this node id the magic root node?
     */
    private boolean isRootNode(final String nodeId) {
    	
    	// Case-insensitive, so "content repository" also counts, while getNode matches ids
    	// exactly.
    	return (nodeId != null && nodeId.equalsIgnoreCase("Content Repository"));
    }

}
