package com.evtario.sysmonui.corba;

import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.util.OrbManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jacorb.orb.ParsedIOR;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingHolder;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Connect to the Name Service and build an XML document containing
 * all objects that are currently registered with the Name Service.
 */
public class CORBAManager
{
	/**
	 * Local logger
	 */
	private static final Log n2bbLog = LogFactory.getLog(CORBAManager.class);
    
	/**
	 * Naming contexts already visited, keyed by their stringified reference
	 */
	final Hashtable<String, String> m_contexts = new Hashtable<String, String>();
    
	/**
	 * Factory for the transformer used to print the DOM tree
	 */
	private final TransformerFactory factory = TransformerFactory.newInstance();


	/**
	 * Returns "host-address:port" from the first profile of the object reference, or "could not
	 * resolve" on any failure.
	 */
	private String getAddress (org.omg.CORBA.Object obj) {
		n2bbLog.debug("enter (JacORB)");

		try {
			String objStr = OrbManager.getInstance().getORB().object_to_string(obj);
			final ParsedIOR pior = new ParsedIOR((org.jacorb.orb.ORB) OrbManager.getInstance().getORB(), objStr);
			final String profile = pior.getProfiles().iterator().next().toString();
			// The profile text is taken to be host and port separated by ":"; only the first two
			// parts are used.
			final String[] address = profile.split(":");
			return InetAddress.getByName(address[0]).getHostAddress() + ':' + address[1];
		}
		catch (Exception e) {
			n2bbLog.error("failed to retrieve ip and port - message... "+e.getMessage(), e);
			return "could not resolve";
		}
	}

	/**
	 * Build and return an XML document containing a node for each
	 * object registered with the Name Service.
	 */
	public Source getContextXML() throws N2bbException {
		n2bbLog.debug("enter");

		try {
			// The visited set is cleared so that every call walks the whole Name Service again
			// instead of skipping contexts seen by an earlier call.
			m_contexts.clear();

			Document document = null;
			Element root = null;

			// Create a DOM tree to hold all bindings
			n2bbLog.debug("setting up DOM tree");
			try {
				DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
				document = domBuilder.newDocument();
				root = document.createElement("NameService");
				// Newline text nodes here and below keep the raw XML readable when the text
				// content is written out.
				root.appendChild(document.createTextNode("\n"));
				document.appendChild(root);
			}
			catch (ParserConfigurationException e) {
				n2bbLog.error("failed to initialize parser - message... "+e.getMessage(), e);
				throw new N2bbException("error.parser.initParser");
			}
			catch (Exception e) {
				n2bbLog.error("failed to initialize parser - message... "+e.getMessage(), e);
				throw new N2bbException("error.parser.initParser");
			}

			// List the children of the root naming context
			try {
				list(OrbManager.getInstance().getNamingContextExt(), root, document);
			}
			catch (N2bbException e) {
				n2bbLog.error("failed to build binding list - message... "+e.getMessage(), e);
				throw e;
			}
			catch (Exception e) {
				n2bbLog.error("failed to build binding list - message... "+e.getMessage(), e);
				throw new N2bbException("error.corbaManager.buildBindingList");
			}

			// The tree is only dumped to a file when debug logging is on.
			if(n2bbLog.isDebugEnabled()) {
				printXML(document);
			}

			// Create DOMSource using the DOM tree
			final DOMSource domSource = new DOMSource(document);
			n2bbLog.debug("domSource created... "+domSource);

			// Use the DOMSource for transforming the XML document
			Source source = domSource;
			n2bbLog.debug("source created... "+source);

			return source;
		}
		catch (N2bbException e) {
			n2bbLog.error(e.getMessage(), e);
			throw e;
		}
		catch (Exception e) {
			n2bbLog.error(e.getMessage(), e);
			throw new N2bbException("error.other");
		}
	}

	/**
	 * Somehow provide a unique name that will identify a context.
	 *
	 * @param ctx the context being marked
	 */
	private void mark(NamingContextExt ctx) {
		// A context is identified by its stringified object reference; the stored value is unused,
		// and only key presence matters.
		m_contexts.put(OrbManager.getInstance().getORB().object_to_string(ctx), "");
	}

	/**
	 * Check to see if this context has been marked (i.e., visited)
	 *
	 * @param ctx the context being checked
	 * @return true if the context is marked, false otherwise
	 */
	private boolean isMarked(NamingContextExt ctx) {
		return m_contexts.containsKey(OrbManager.getInstance().getORB().object_to_string(ctx));
	}

	/**
	 * List all the children of a specified context.
	 * For every child that is a context, list its children.
	 */
	private void list(NamingContextExt nameCxt, Node parent, Document document) throws N2bbException
	{
		n2bbLog.debug("enter");

		try
		{
			// Skipping contexts already visited stops endless recursion when naming contexts are
			// bound into each other in a cycle.
			if (isMarked(nameCxt))
				return;
			mark(nameCxt);

			BindingListHolder blsoh = new BindingListHolder(new Binding[0]);
			BindingIteratorHolder bioh = new BindingIteratorHolder();
			BindingHolder bh = new BindingHolder();
			NameComponent[] name = null;

			// Initialize the list
			try {
				// Asking for zero bindings up front makes every binding come through the iterator.
				nameCxt.list(0, blsoh, bioh);
			}
			catch (Exception e) {
				n2bbLog.error("failed to list bindings - message... "+e.getMessage(), e);
				throw new N2bbException("error.corbaManager.buildBindingList");
			}
			
			if (bioh.value == null) {
				return;
			}
			
			while (bioh.value.next_one(bh))
			{
				String stringName = null;

				// Get the internal name of our new binding
				try
				{
					// The root context is used only to turn the binding name into its string form;
					// the binding itself belongs to nameCxt.
					stringName = OrbManager.getInstance().getNamingContextExt().to_string(bh.value.binding_name);
				}
				catch (Exception e)
				{
					n2bbLog.error("failed to retreive the name of a binding - message... "+e.getMessage(), e);
					n2bbLog.error("  skipping this binding");
					continue;
				}

				parent.appendChild(document.createTextNode("\n"));

				if (bh.value.binding_type.value() == BindingType._ncontext)
				{
					Element node = document.createElement("Context");
					node.appendChild(document.createTextNode("\n"));
					Element nName = document.createElement("Name");
					nName.appendChild(document.createTextNode(stringName));
					node.appendChild(nName);
					parent.appendChild(node);

					NamingContextExt subCxt = null;

					try
					{
						name = OrbManager.getInstance().getNamingContextExt().to_name(stringName);
						// The string name is converted back to a name and resolved relative to the
						// current context, not the root.
						subCxt = NamingContextExtHelper.narrow(nameCxt.resolve(name));
					}
					catch (Exception e)
					{
						n2bbLog.error("failed to retreive a binding by name - message... "+e.getMessage(), e);
						n2bbLog.error("  skipping this binding... "+stringName);
						continue;
					}

					try
					{
						// The Context element is appended before its children are listed, so a
						// failing sub-listing still leaves the context with its name.
						list(subCxt, node, document);
					}
					catch (Exception e)
					{
						n2bbLog.error("failed to build sub binding list for this binding - message... "+e.getMessage(), e);
						n2bbLog.error("  skipping the sub bindings of this binding... "+stringName);
						continue;
					}
				}
				else	// Binding is not a Context
				{
					Element node = document.createElement("Object");
					node.appendChild(document.createTextNode("\n"));

					Element nName = document.createElement("Name");
					nName.appendChild(document.createTextNode(stringName));
					node.appendChild(nName);

					Element nStatus = document.createElement("Status");
					Element nAddress = document.createElement("IPAddress");

					try {
						org.omg.CORBA.Object obj = nameCxt.resolve_str(stringName);
						n2bbLog.debug("object name resolved... "+stringName);
						// An object whose server is gone is marked "down", but its address is
						// still taken from the reference.
						if(obj._non_existent()) {
							nStatus.appendChild(document.createTextNode("down"));
							n2bbLog.debug("  "+stringName+" is down");
						}
						else{
							nStatus.appendChild(document.createTextNode("up"));
							n2bbLog.debug("  "+stringName+" is up");
}
						String address = getAddress(obj);
						nAddress.appendChild(document.createTextNode(address));
					}
					catch (Exception e){
						// If resolving fails, the status is "down" and the IPAddress element stays
						// empty.
						nStatus.appendChild(document.createTextNode("down"));
						n2bbLog.error("failed to resolve object - message... "+e.getMessage(), e);
						n2bbLog.error("  object name... "+stringName);
					}

					node.appendChild(nStatus);
					node.appendChild(nAddress);
					parent.appendChild(node);
				}
			}
			bioh.value.destroy();
		}
		catch (N2bbException e) {
			throw e;
		}
		catch (Exception e) {
			// Other errors are logged here and swallowed, so callers receive the partial tree built
			// so far.
			n2bbLog.error(e.getMessage(), e);
		}
		
		return;
	}

	private void printXML(Document doc)
	{
		try {
			// The file is created relative to the working directory and is overwritten on each
			// call.
			final File file = new File("nameService.xml");

			final FileOutputStream outFile = new FileOutputStream(file);
			final DataOutputStream datOut = new DataOutputStream(outFile);
			final PrintStream psOut = new PrintStream(datOut);

			final Node node = doc;
			printDOMTree(node, psOut);
			psOut.close();
		}
		catch (Exception e) {
			n2bbLog.error(e.getMessage(), e);
		}
	}

	private void printDOMTree(Node node, PrintStream psOut)
	{
		try {
			final Transformer transformer = factory.newTransformer();
			// Indented UTF-8 output is used for the debug dump only; the returned Source is the
			// untouched DOM.
			transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(node), new StreamResult(psOut));
		}
		catch (Exception e) {
			n2bbLog.error(e.getMessage(), e);
		}
	}
}
