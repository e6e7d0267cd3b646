package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.sanmanager.SANManagement;
import com.sysavio.workflow.sanmanager.SANManagementException;
import com.sysavio.workflow.sanmanager.SANManager;
import com.sysavio.workflow.sanmanager.entities.SANDrive;
import com.sysavio.workflow.web.entities.santree.ISANTreeNode;
import com.sysavio.workflow.web.entities.santree.SANTreeNode;
import com.sysavio.workflow.web.formbeans.RepositoryFile;
import com.sysavio.workflow.web.formbeans.RepositoryForm;
import com.sysavio.workflow.web.repositorybrowser.RepositoryBrowserConfig;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.webservice.filesubsystem.entity.SANFile;
import com.sysavio.workflow.webservice.filesubsystem.entity.SANFolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.webtree.TreeData;
import org.webtree.TreeNode;
import org.webtree.TreeView;
import org.webtree.data.SimpleData;

/**
 * This class provides functionality necessary for the user to browse through the file system as it exists in the
 * Storage Area Network (SAN).
 * 
 */
public class RepositoryBrowsingDispatchAction extends BaseDispatchAction {
    private static final Logger logger = Logger.getLogger(RepositoryBrowsingDispatchAction.class);
    private static final String FORWARD_TO_REPOSITORY_BROWSING = "repositoryBrowsing";
    private SANManagement sanManagement = SANManager.getInstance();

    /**
     * Gets the Repository Browsing page in the context of the 'ACTION' requested by the user. The valid 'ACTIONS' that
     * a user may choose are:
     * 
     * a) Expand (selected by user when user clicks on the 'page' icon next to a child folder) b) Collapse (selected by
     * user when user clicks on the 'page' icon next to a expanded folder) c) Select (selected by user when user clicks
     * on either the name of the folder or the 'folder' icon)
     * 
     * 
     * @param actionMapping the ActionMapping used to persist this request.
     * @param actionForm the actionForm.
     * @param request the HTTP request.
     * @param response the HTTP response
     * 
     * @return the ActionForward instance describing where and how control should be forwarded
     * @throws Exception
     */
    public ActionForward getRepository(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        // The tree model is kept in the session under "data" (a TreeData over ISANTreeNode nodes),
        // and its display state under "view" (open and selected node ids). Parameters are checked
        // in the order expand, collapse, select; when none is present the tree is rebuilt from the
        // drive list.
        RepositoryForm repositoryForm = (RepositoryForm) actionForm;
        HttpSession session = request.getSession();
        String strSelectedNodeId = "";
        List<RepositoryFile> files = new ArrayList<RepositoryFile>();

        Object attribute = (TreeData) session.getAttribute("data");
        TreeView treeView = (TreeView) session.getAttribute("view");

        ISANTreeNode treeNode = null;
        TreeNode rootTreeNode = attribute != null ? (TreeNode) ((TreeData) attribute).getRoot() : null;

        if (request.getParameter("expand") != null) // logic for 'expand' action (user selects page icon) on SAN
        // folder
        {
            strSelectedNodeId = request.getParameter("expand");
            logger.debug("User selected 'Expand' operation for SAN Tree Node: " + strSelectedNodeId);

            // User clicked on the 'X' page icon click located to the left of the closed folder: they are
            // trying to open up the folder and display its contents
            if (!isRootNode(strSelectedNodeId)) // possible to do so only if it is not the root node
            {
                treeNode = (ISANTreeNode) getNode(rootTreeNode, strSelectedNodeId);

                // Children are fetched only for a node that is not already open. A node opened
                // through 'select' keeps the children loaded at that time.
                if (treeNode != null && !isNodeOpen(request, strSelectedNodeId)) // in 'Select' action, the node is
                // added to the OPEN_NODE array
                // before making the 'Expand'
                // request
                {
                    setSelectedNode(request, treeNode.getId());
                    treeNode = getTree(treeNode); // open up the node and get children
                }

                if (treeNode != null && !isRootNode(treeNode)) // cannot display files at root level
                {
                    files = getFiles(treeNode);
                    repositoryForm.setFiles(files);
                }
            } else {
                // Expanding the root re-reads the drive list and replaces the whole tree in the
                // session.
                rootTreeNode = getRootNode();
                attribute = (TreeData) new SimpleData(rootTreeNode);
                strSelectedNodeId = rootTreeNode.getId();

                setSelectedNode(request, rootTreeNode.getId());
            }

            session.setAttribute("data", attribute);
        } else if (request.getParameter("collapse") != null) // logic for 'collapse' action (user selects page icon) on
        // SAN folder
        {
            strSelectedNodeId = request.getParameter("collapse");
            logger.debug("User selected 'Collapse' operation for SAN Tree Node: " + strSelectedNodeId);
            treeNode = (ISANTreeNode) getNode(rootTreeNode, strSelectedNodeId);

            if (treeNode != null) {
                // Must run before removeAllSANChildren, because it finds the open descendants by
                // walking the children that call removes. Dropping the children makes the next
                // expand read the folder listing again.
                removeOpenNodesFromView(treeNode, treeView); // remove all open children nodes from
                                                                                                          // OPEN_NODES array
                treeNode.removeAllSANChildren(); // remove all children (allow for possibility of new sub-folders added
                                                 // after collapse-expand)

                setSelectedNode(request, treeNode.getId());

                if (!isRootNode(treeNode)) {
                    files = getFiles(treeNode);
                    repositoryForm.setFiles(files);
                }
            }

            session.setAttribute("view", treeView);
            session.setAttribute("data", attribute);
        } else if (request.getParameter("select") != null) {
            strSelectedNodeId = request.getParameter("select");
            treeNode = (ISANTreeNode) getNode(rootTreeNode, strSelectedNodeId);

            if (treeNode != null) {
                if (!isRootNode(treeNode)) {
                    files = getFiles(treeNode);
                    repositoryForm.setFiles(files);

                    // Selecting a closed folder both lists its files and opens it, fetching its
                    // children and adding it to the open nodes.
                    if (!isNodeOpen(request, strSelectedNodeId)) {
                        setSelectedNode(request, treeNode.getId());
                        treeNode = getTree(treeNode);

                        treeView.addOpenNode(treeNode.getId());
                    }
                } else if (!isNodeOpen(request, strSelectedNodeId)) {
                    rootTreeNode = getRootNode();
                    attribute = new SimpleData(rootTreeNode);
                    strSelectedNodeId = rootTreeNode.getId();

                    setSelectedNode(request, rootTreeNode.getId());
                    treeView.addOpenNode(treeNode.getId());
                }
            }

            session.setAttribute("data", attribute);
            session.setAttribute("view", treeView);
        } else // initial load of the repository browsing page
        {
            // Open ids and children from the previous tree are cleared before it is replaced, so
            // stale ids do not stay open in the view.
            if (attribute != null) // clear the state of the previously loaded tree
            {
                if (rootTreeNode != null) {
                    removeOpenNodesFromView(rootTreeNode, treeView); // remove all open children nodes from
                                                                                                               // OPEN_NODES array
                    ((ISANTreeNode) rootTreeNode).removeAllSANChildren(); // remove all children (allow for possibility of
                                                                                              // new root-folders added after initial load)
                }

                session.setAttribute("view", treeView);
            }

            rootTreeNode = getRootNode();
            attribute = new SimpleData(rootTreeNode);
            strSelectedNodeId = rootTreeNode.getId();

            setSelectedNode(request, rootTreeNode.getId());

            session.setAttribute("data", attribute);
        }

        repositoryForm.setCurrentPath(strSelectedNodeId);

        return actionMapping.findForward(FORWARD_TO_REPOSITORY_BROWSING);
    }

    private ISANTreeNode getRootNode() throws SANManagementException {
        List<SANDrive> sanDrives = sanManagement.getAllSANDrives();
        // isRootNode matches on the root id "Content Repository". Each drive node uses its path as
        // id and gets 1 as the third argument, the slot getTree fills with a folder's child folder
        // count. Folder ids are absolute paths, and these same ids are passed to getFolderListing
        // and getFileListing.
        ISANTreeNode sanTreeRootNode = new SANTreeNode("Content Repository", "Content Repository", sanDrives.size());
        String msg = "Browser Repository - SAN Drive Listing: ";

        for (SANDrive drive : sanDrives) {
            msg += "\n\tSAN Drive Name && Path: " + drive.getName() + "::" + drive.getPath();
            ISANTreeNode sanDrive = new SANTreeNode(drive.getPath(), drive.getName(), 1);
            sanTreeRootNode.addSANChildNode(sanDrive);
        }

        logger.debug(msg);

        return sanTreeRootNode;
    }

    private ISANTreeNode getTree(ISANTreeNode sanTreeNode) throws SANManagementException {
        List<SANFolder> folders = sanManagement.getFolderListing(sanTreeNode.getId());
        // Replaces rather than appends, so re-opening a node shows the current folder listing
        // without duplicates.
        sanTreeNode.removeAllSANChildren();

        for (SANFolder folder : folders) {
            ISANTreeNode sanTreeChildNode = new SANTreeNode(folder.getAbsolutePath(), folder.getName(), folder
                    .getChildFolderCount());
            sanTreeNode.addSANChildNode(sanTreeChildNode);
        }

        return sanTreeNode;
    }

    /**
     * Depth-first search that returns the first node whose id matches exactly, or null if none
     * does.
     */
    private TreeNode getNode(TreeNode tree, String strId) {
        if (tree == null || tree.getId().equals(strId))
            return tree;

        TreeNode nodes[] = tree.getChildren();

        for (int i = 0; i < nodes.length; i++) {
            TreeNode whatUserIsLookingFor = getNode(nodes[i], strId);

            if (whatUserIsLookingFor != null)
                return whatUserIsLookingFor;
        }

        return null;
    }

    /**
     * Clears the open state of every descendant, but not of the node itself.
     */
    private void removeOpenNodesFromView(TreeNode tree, TreeView info) {
        TreeNode nodes[] = tree.getChildren();
        for (int i = 0; i < nodes.length; i++)
            info.removeOpenNode(nodes[i].getId());

        for (int i = 0; i < nodes.length; i++)
            removeOpenNodesFromView(nodes[i], info);
    }

    private List<RepositoryFile> getFiles(TreeNode treeNode) throws SANManagementException, InstantiationException,
            IllegalAccessException, ClassNotFoundException {
        List<SANFile> files = sanManagement.getFileListing(treeNode.getId());
        // Read once per folder. When enabled, each file gets a search URL built from its absolute
        // path.
        boolean linkEnabled = RepositoryBrowserConfig.getInstance().isLinkEnabled(treeNode.getId());
        List<RepositoryFile> repositoryFiles = new ArrayList<RepositoryFile>();

        for (SANFile file : files) {
            RepositoryFile repositoryFile = new RepositoryFile();
            repositoryFile.setName(file.getName());
            repositoryFile.setSize(file.getLength());
            // getLastModified is taken as milliseconds since the epoch, as Date expects.
            repositoryFile.setModifiedDate(CommonUtils.formatTime(new Date(file.getLastModified())));

            if (linkEnabled)
                repositoryFile.setSearchURL(RepositoryBrowserConfig.getInstance().getSearchURL(file.getAbsolutePath()));

            repositoryFiles.add(repositoryFile);
        }

        return repositoryFiles;
    }

    /**
     * Exact, case-sensitive match against the view's open node ids. A null id is never open.
     */
    private boolean isNodeOpen(HttpServletRequest request, String nodeId) {
        boolean isOpen = false;

        if(nodeId==null) {
            return isOpen;
        }
        
        TreeView treeView = (TreeView) request.getSession().getAttribute("view");
        String currentNodeId = nodeId;
        String id[] = treeView.getOpenNodes();

        for (String checkId : id) {
            if (checkId.equals(currentNodeId)) {
                isOpen = true;
                break;
            }
        }

        return isOpen;
    }
    
    /**
     * Keeps a single selection. Does nothing when no view is in the session.
     */
    private void setSelectedNode(HttpServletRequest request, String selectedNode) {
        HttpSession session = request.getSession();
        TreeView treeView = (TreeView) session.getAttribute("view");
        
        if(treeView!=null) {
            treeView.removeSelectedNodes();
            treeView.addSelectedNode(selectedNode);
            session.setAttribute("view", treeView);
        }
    }

    private boolean isRootNode(TreeNode sanTreeNode) {
        String currentNodeId = sanTreeNode!=null?sanTreeNode.getId():null;
        return isRootNode(currentNodeId);
    }

    private boolean isRootNode(String id) {
        // Case-insensitive, unlike the exact id match used by getNode and isNodeOpen.
        return id!=null && id.equalsIgnoreCase("Content Repository");
    }
}
