package com.sysavio.workflow.message;

import com.sysavio.workflow.message.util.AbstractTree;
import com.sysavio.workflow.message.util.Scalar;
import com.sysavio.workflow.message.util.Tree;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents payload constructed from <code>AbstractTree</code>
 * 
 */
public class MultiLevelPayload extends AbstractPayload {
	/**
	 * Root tree named "payload". Dictionary-style entries are child trees, each named by a key and
	 * holding exactly one Scalar.
	 */
	private AbstractTree payload = new Tree("payload");

	/**
	 * Returns this payload in the form of the implementation of tree
	 * 
	 * @return
	 */
	public AbstractTree getPayload() {
		return payload;
	}

	/**
	 * Sets the multi level payload to the tree passed in.
	 * 
	 * @param payload
	 */
	public void setPayload(AbstractTree payload) {
		this.payload = payload;
	}
	
	/**
	 * Provides and api for backward compatibility.
	 * Adds the key and the value as a Tree to the root payload
	 * @param key the key
	 * @param value the value
	 */
	public void putValue(String key, String value) {
		// Adds a new child every time and never replaces one. For example, putValue("a","1") then
		// putValue("a","2") leaves two "a" subtrees.
		AbstractTree newTree = new Tree(key);
		newTree.add(new Scalar(value));
		payload.add(newTree);
	}
	
	/**
	 * Provides and api for backward compatibility.
	 * Returns the scalar value for the key present in the tree immediately below payload tree.
	 * @param key the key to be looked up
	 * @return the scalar value for the key found in this tree, null if not found
	 */
	public String getValue(String key) {
		// The cast needs the root to be a Tree; setPayload with any other AbstractTree makes this
		// throw ClassCastException.
		Iterator iterator = ((Tree)payload).getTreeList().iterator();
		while (iterator.hasNext()) {
			AbstractTree absTree = (AbstractTree) iterator.next();
			if (absTree instanceof Tree) {
				Tree subtree = (Tree) absTree;
				// The first matching key wins. A match whose only child is not a Scalar is skipped
				// so a later entry can match, but a match with zero or several children ends the
				// search with null.
				if (subtree.getKey().equals(key)) {
					List<AbstractTree> valuePartTree = subtree.getTreeList();
					if (valuePartTree.size() == 1) { //the only child has to be a Scalar
						if (valuePartTree.get(0) instanceof Scalar) {
							return ((Scalar)valuePartTree.get(0)).getValue();
						} else {
							continue;
						}
					} else {
						// This is not a dictionary style tree. 
						 return null;
					}
					
				
				}
			}
		}
		return null;
	}
	

	/**
	 * Overloaded method to allow putting a subtree in this payload
	 * @param key
	 * @param tree
	 */
	public void putTree(String key, AbstractTree tree) {
		// The child here holds a tree, not a Scalar, so getValue and getAll skip this entry.
		AbstractTree newTree = new Tree(key);
		newTree.add(tree);
		payload.add(newTree);
	}

	/**
	 * Provides backward compatibility. Simulates the "dictionary" kind of
	 * payload to be returned for legacy reasons.
	 * 
	 * @return A map created from the key/value pairs in this tree.
	 */
	public Map<String, String> getAll() {
		Map<String, String> result = new HashMap<String, String>();
		Iterator iterator = ((Tree)payload).getTreeList().iterator();
		while (iterator.hasNext()) {
			AbstractTree absTree = (AbstractTree) iterator.next();
			if (absTree instanceof Tree) {
				Tree subtree = (Tree) absTree;
				String key = subtree.getKey();
				List<AbstractTree> valuePartTree = subtree.getTreeList();
				if (valuePartTree.size() == 1) { //the only child has to be a Scalar
					if (valuePartTree.get(0) instanceof Scalar) {
						// With duplicate keys the later child overwrites the earlier one in the
						// map, while getValue returns the earlier one.
						result.put(key, ((Scalar)valuePartTree.get(0)).getValue());
					} else {
						//Not a dictionary style tree - discard this tree.
						continue;
					}
				} else {
					continue;
				}
			}
		}	
		return result;
	}

	/**
	 * Provides backward compatibilty. Simulates a Map style retrieval by calling getAll on this object
	 * and then checking the map for containsKey
	 * @param name the key to be looked for
	 * @return whether the key exists or not
	 */
	public boolean containsKey(String name) {
		// Builds the whole map on every call, so a key stored by putTree is reported absent.
		Map<String, String> map = this.getAll();
		return map.containsKey(name);
	}

}
