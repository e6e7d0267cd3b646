/*
 * Serves a Struts page that browses SAN drive folders as a tree. The tree model is kept under the
 * session attribute "data", and the tree view, which holds the open and selected node ids, under
 * "view". Each call to getRepository acts on the "expand", "collapse" or "select" parameter,
 * checked in that order, or rebuilds the root when none is present. Folder children are fetched
 * from SANManagement by getTree only when a node is not yet open, and collapse drops them again.
 * For a non-root node the folder's files go into the RepositoryForm, and the chosen id becomes its
 * current path.
 */
package com.sysavio.workflow.web.actions;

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

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.webtree.TreeData;
import org.webtree.TreeNode;
import org.webtree.TreeView;
import org.webtree.data.SimpleData;

/**
 * Struts Dispatch Action for browsing of a SAN Drive repository.
 *
 */
public class RepositoryBrowsingDispatchAction extends BaseDispatchAction
{
  private static final Logger  logger                         = Logger.getLogger( RepositoryBrowsingDispatchAction.class );
  /** Forward to repository browsing URL mapping */
  private static final String  FORWARD_TO_REPOSITORY_BROWSING = "repositoryBrowsing";


  /**
   * Get the members of a SAN Drive repository.
   *
   * @param actionMapping
   * @param actionForm
   * @param request
   * @param response
   * @return ActionForward
   * @throws Exception
   */
  public ActionForward getRepository( ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
                                      HttpServletResponse response ) throws Exception
  {
    RepositoryForm repositoryForm = ( RepositoryForm ) actionForm;

    HttpSession session = request.getSession(); 
    String strSelectedNodeId = "";
    List< RepositoryFile > files = new ArrayList< RepositoryFile >();
    TreeData data = ( TreeData ) session.getAttribute( "data" );
    TreeView treeView = ( TreeView ) session.getAttribute( "view" );

    // When no tree has been stored in this session yet, treeNode is null, so getNode returns null
    // and any non-root expand, collapse or select only re-saves session state.
    TreeNode treeNode = ( data != null ) ? data.getRoot() : null;

    if( request.getParameter( "expand" ) != null )
    {
      strSelectedNodeId = request.getParameter( "expand" );

      logger.debug( "User selected 'Expand' operation for SAN Tree Node: " + strSelectedNodeId );
      // The virtual root id "Content Repository" is matched ignoring case, and expanding it
      // rebuilds the drive list instead of searching the stored tree.
      if ( !this.isRootNode( strSelectedNodeId ) ) 
      {
        ISANTreeNode node = ( ISANTreeNode ) this.getNode( treeNode, strSelectedNodeId );
        // Children are reloaded from the SAN only when the node is not in the view's open list, so
        // expanding an already open node keeps its current children; isNodeOpen requires a
        // TreeView under "view" in the session.
        if ( node != null && !isNodeOpen( request, strSelectedNodeId ) )
        {
          this.setSelectedNode( request, node.getId() );
          node = this.getTree( node );
        }

        // Drive and folder nodes are keyed by their path, so the node id is passed directly as the
        // folder to list.
        if ( node != null && !isRootNode( node ) ) 
        {
          files = this.getFiles( node );
          repositoryForm.setFiles( files );
        }
      }
      else 
      {
        treeNode = getRootNode();
        data = new SimpleData( treeNode );
        strSelectedNodeId = treeNode.getId();
        this.setSelectedNode( request, treeNode.getId() );
      }

      // Re-storing is needed in the root branch, where a new SimpleData has replaced the previous
      // model.
      session.setAttribute( "data", data );
    }
    else if( request.getParameter( "collapse" ) != null )
    {
      strSelectedNodeId = request.getParameter( "collapse" );

      logger.debug( "User selected 'Collapse' operation for SAN Tree Node: " + strSelectedNodeId );
      ISANTreeNode node = ( ISANTreeNode ) this.getNode( treeNode, strSelectedNodeId );

      if ( node != null )
      {
        // Descendant ids are cleared from the open list before the children are dropped; if they
        // stayed, a later select of such a folder would find it open and skip reloading its now
        // empty children.
        this.removeOpenNodesFromView( node, treeView );
        node.removeAllSANChildren();
        this.setSelectedNode( request, node.getId() );

        if ( !isRootNode( node ) ) 
        {
          files = this.getFiles( node );
          repositoryForm.setFiles( files );
        }
      }

      session.setAttribute( "view", treeView );
      session.setAttribute( "data", data );
    }
    else if( request.getParameter( "select" ) != null )
    {
      strSelectedNodeId = request.getParameter( "select" );
      ISANTreeNode node = ( ISANTreeNode ) this.getNode( treeNode, strSelectedNodeId );
      if ( node != null )
      {
        if ( !this.isRootNode( node ) ) 
        {
          files = this.getFiles( node );
          repositoryForm.setFiles( files );
          if ( !this.isNodeOpen( request, strSelectedNodeId ) )
          {
            // Add all sub folders of current folder from SAN drive...
            this.setSelectedNode( request, node.getId() );
            node = this.getTree( node );
            // Unlike expand, select records the node as open itself, so selecting the same folder
            // again lists its files without reloading its subfolders.
            treeView.addOpenNode( node.getId() );
          }
        }
        else if ( !this.isNodeOpen( request, strSelectedNodeId ) )
        {
          // Selecting a root that is not open rebuilds it from the drive list; the old node's id
          // equals the new root's, so marking it open marks the new root.
          treeNode = getRootNode();
          data = new SimpleData( treeNode );
          strSelectedNodeId = treeNode.getId();
          this.setSelectedNode( request, treeNode.getId() );
          treeView.addOpenNode(  node.getId() );
        }
      }

      session.setAttribute( "data", data );
      session.setAttribute( "view", treeView );
    }
    else
    {
      // With no operation parameter the previous tree is discarded: its descendants leave the open
      // list and its children are removed before a fresh root replaces it.
      if ( data != null )
      {
        if ( treeNode != null )
        {
          this.removeOpenNodesFromView( treeNode, treeView );
          ( ( ISANTreeNode ) treeNode ).removeAllSANChildren();  
        }

        session.setAttribute( "view", treeView );
      }

      treeNode = getRootNode();
      data = new SimpleData( treeNode );
      strSelectedNodeId = treeNode.getId();
      this.setSelectedNode( request, treeNode.getId() );

      session.setAttribute( "data", data );
    }

    // For expand, collapse and select this is the raw parameter even when no node matched; after a
    // rebuild it is the root id.
    repositoryForm.setCurrentPath( strSelectedNodeId );

    return actionMapping.findForward( FORWARD_TO_REPOSITORY_BROWSING );
  }


  private ISANTreeNode getRootNode() throws SANManagementException
  {
    // Builds a new virtual root with one child per SAN drive, each keyed by the drive path and
    // labelled by its name; nothing from the stored tree is reused.
    SANManagement sanManagement = ServiceRegistry.getDefault().lookup( SANManagement.class );
    List< SANDrive > sanDrives  = sanManagement.getAllSANDrives();

    // Create the virtual tree root node to attach all SAN Drive nodes.
    ISANTreeNode rootNode = new SANTreeNode( "Content Repository", "Content Repository", sanDrives.size() );
    String msg = "Browser Repository - SAN Drive Listing: ";

    for( SANDrive drive: sanDrives )
    {
      msg += "\n\tSAN Drive Name && Path: " + drive.getName() + "::" + drive.getPath();

      ISANTreeNode driveNode = new SANTreeNode( drive.getPath(), drive.getName(), 1 );
      rootNode.addSANChildNode( driveNode );
    }

    logger.debug( msg );

    return rootNode;
  }


  /**
   * Build the tree...
   */
  private ISANTreeNode getTree( ISANTreeNode treeNode ) throws SANManagementException
  {
    // Replaces rather than appends: existing children are removed before the listing is added, so
    // repeated calls leave one copy of each subfolder, keyed by its absolute path.
    SANManagement sanManagement = ServiceRegistry.getDefault().lookup( SANManagement.class );
    List< SANFolder > folders   = sanManagement.getFolderListing( treeNode.getId() );
    treeNode.removeAllSANChildren();

    for( SANFolder folder: folders )
    {
      ISANTreeNode childNode = new SANTreeNode( folder.getAbsolutePath(), folder.getName(), folder.getChildFolderCount() );
      treeNode.addSANChildNode( childNode );
    }

    return treeNode;
  }


  /**
   * Depth-first search by exact id; the first match wins. Returns null if absent or if there is no
   * tree.
   */
  private TreeNode getNode( TreeNode currentNode, String strId )
  {
    if ( currentNode == null || currentNode.getId().equals( strId ) )
      return currentNode;

    // Ids are compared exactly here, while isRootNode ignores case.
    TreeNode[] nodes = currentNode.getChildren();

    for ( int i = 0; i < nodes.length; i++ )
    {
      TreeNode node = this.getNode( nodes[i], strId );
      if ( node != null )
        return node;
    }

    return null;
  }


  /**
   * Removes all descendants of the node from the Tree view's open node list.
   */
  private void removeOpenNodesFromView( TreeNode currentNode, TreeView treeView )
  {
    // The node passed in keeps its own open state; only the ids of its children and deeper
    // descendants are removed, one level at a time before recursing.
    TreeNode[] nodes = currentNode.getChildren();
    
    for( int i = 0; i < nodes.length; i++ )
      treeView.removeOpenNode( nodes[ i ].getId() );

    for( int i = 0; i < nodes.length; i++ )
      this.removeOpenNodesFromView( nodes[ i ], treeView );
  }


  /**
   * Lists the files of the folder represented by the tree node.
   */
  private List< RepositoryFile > getFiles( TreeNode treeNode ) throws Exception
  {
    SANManagement sanManagement = ServiceRegistry.getDefault().lookup( SANManagement.class );
    List< SANFile > files       = sanManagement.getFileListing( treeNode.getId() );
    // The link setting is read once per folder, so either every file in the listing gets a search
    // URL or none does.
    boolean linkEnabled         = RepositoryBrowserConfig.getInstance().isLinkEnabled( treeNode.getId() );

    // Populate the FormBean based on the search result
    List< RepositoryFile > repositoryFiles = new ArrayList< RepositoryFile >();
    for( SANFile file: files )
    {
      RepositoryFile repositoryFile = new RepositoryFile();
      repositoryFile.setName( file.getName() );
      repositoryFile.setSize( file.getLength() );
      // The last-modified value is handed to Date as epoch milliseconds and formatted by
      // CommonUtils.
      repositoryFile.setModifiedDate( CommonUtils.formatTime( new Date( file.getLastModified() ) ) );

      if ( linkEnabled )
        repositoryFile.setSearchURL( RepositoryBrowserConfig.getInstance().getSearchURL( file.getAbsolutePath() ) );

      repositoryFiles.add( repositoryFile );
    }

    return repositoryFiles;
  }


  private boolean isNodeOpen( HttpServletRequest request, String strNodeId )
  {
    boolean bIsNodeOpen = false;
    // A null id is never open.
    if ( strNodeId == null )
      return bIsNodeOpen;

    TreeView treeView = ( TreeView ) request.getSession().getAttribute( "view" );
    String[] openNodes = treeView.getOpenNodes();

    // Linear scan of the view's open ids with exact, case-sensitive comparison.
    for( String openNodeId: openNodes )
    {
      if ( openNodeId.equals( strNodeId ) )
      {
        bIsNodeOpen = true;
        break;
      }
    }

    return bIsNodeOpen;
  }


  private void setSelectedNode( HttpServletRequest request, String strSelectedNodeId )
  {
    HttpSession session = request.getSession();
    TreeView treeView = ( TreeView ) session.getAttribute( "view" );

    // Does nothing when the session has no view; otherwise keeps a single selection by clearing
    // earlier selections before adding this id.
    if( treeView != null )
    {
      treeView.removeSelectedNodes();
      treeView.addSelectedNode( strSelectedNodeId );
      session.setAttribute( "view", treeView );
    } // End of if...
  }


  private boolean isRootNode( TreeNode treeNode )
  {
    String strNodeId = ( treeNode != null ) ? treeNode.getId() : null;

    return isRootNode( strNodeId );
  }


  private boolean isRootNode( String strNodeId )
  {
    // A null id is not the root; any casing of "Content Repository" is.
    return ( ( strNodeId != null ) ? strNodeId.equalsIgnoreCase( "Content Repository" ) : false );
  }
}
