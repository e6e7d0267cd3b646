/*
 * Stores payload entries as a tree whose root is a Tree keyed payload. Each entry is a child Tree
 * named by its key. putValue wraps a string in a single Scalar child, and putTree wraps any
 * subtree. getValue, getAll, containsKey and remove scan only the direct children of the root, in
 * order, and cast the root to Tree, so they see entries at the top level only.
 */
package com.sysavio.workflow.message;

import com.sysavio.workflow.message.util.AbstractTree;
import com.sysavio.workflow.message.util.Scalar;
import com.sysavio.workflow.message.util.Tree;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultiLevelPayload {
	private AbstractTree payload = new Tree("payload");;
	
	public AbstractTree getPayload() {
		return payload;
	}
	
	public void setPayload( AbstractTree payload ){
		this.payload = payload;
	}
	
	/**
	 * Keys are not checked for duplicates. Putting the same key twice adds a second child, and
	 * getValue then returns the first one.
	 */
	public void putValue( String key, String value){
		AbstractTree newTree = new Tree(key);
		newTree.add( new Scalar(value));
		payload.add( newTree );
	}
	
	public String getValue( String key ){
		for (Iterator absTreeIt = ((Tree)payload).getTreeList().iterator(); absTreeIt.hasNext();){
			AbstractTree absTree = (AbstractTree)absTreeIt.next();
			if( absTree instanceof Tree){
				Tree subtree = (Tree)absTree;
				if( subtree.getKey().equals(key) )
				{
					List<AbstractTree> valuePartTree = subtree.getTreeList();
					// An entry holding exactly one Scalar returns its string. An entry with any
					// other number of children returns null at once. An entry with a single
					// non-Scalar child, such as one added by putTree, lets the scan continue to
					// later entries.
					if( valuePartTree.size() == 1 ){
						if( valuePartTree.get(0) instanceof Scalar ){
							return ((Scalar)valuePartTree.get(0) ).getValue();
						}
					}else{
						return null;
	                }
				}
			}
		}
		return null;
	}
	
	public void putTree( String key, AbstractTree tree){
		Tree newTree = new Tree(key);
		newTree.add(tree);
		payload.add(newTree);
	}

	public Map<String,String> getAll(){
		Map<String,String> result = new HashMap<String,String>();
		for (Iterator absTreeIt = ((Tree)payload).getTreeList().iterator(); absTreeIt.hasNext();){
			AbstractTree absTree = (AbstractTree)absTreeIt.next();
			if( absTree instanceof Tree){
				Tree subtree = (Tree)absTree;
				String key = subtree.getKey();
				List<AbstractTree> valuePartTree = subtree.getTreeList();
				// Entries made by putTree are skipped unless the subtree is itself a lone Scalar.
				// When a key appears twice, the later entry overwrites the earlier one in the map.
				if( valuePartTree.size() == 1 && valuePartTree.get(0) instanceof Scalar ){
					result.put(key, ((Scalar)valuePartTree.get(0) ).getValue());
				}
			}
		}
		return result;
	}
	
	public boolean containsKey(String name) {
		Map<String, String> map = getAll();
		// containsKey therefore reports only scalar entries, not keys added through putTree.
		return map.containsKey(name);
	}
	
	public void remove(String keyToRemove) {
		for (Iterator absTreeIt = ((Tree)payload).getTreeList().iterator(); absTreeIt.hasNext();){
			AbstractTree absTree = (AbstractTree)absTreeIt.next();
			if( !(absTree instanceof Tree) ){
                continue;
            }
            Tree subtree = (Tree)absTree;
            String key = subtree.getKey();
            
            if (key.equals(keyToRemove)) {
            	// Only the first entry with this key is removed; later duplicates stay.
            	absTreeIt.remove();
            	break;
            }
		}
	}
}
