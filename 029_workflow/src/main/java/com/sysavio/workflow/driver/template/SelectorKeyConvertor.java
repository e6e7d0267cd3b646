package com.sysavio.workflow.driver.template;

import com.google.common.collect.Sets;
import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.entity.SelectorKey;

import java.util.List;
import java.util.Set;

/**
 * <p>
 * This class is convertor to convert SelectKey to Selector instance.
 */
public class SelectorKeyConvertor {

	/**
	 * Convert SelectorKey instance to Selector instance.
	 * 
	 * @param selectorKey
	 * @return
	 */
	public Selector toSelector(SelectorKey selectorKey) {
		// Only the key string is carried into the Selector.
		return new Selector(selectorKey.getKey());
	}

	/**
	 * Convert the list of SelectorKey instances into set of Selector instances.
	 * 
	 * @param selectorKeys
	 * @return
	 */
	public Set<Selector> toSelectors(List<SelectorKey> selectorKeys) {
		// Equal selectors collapse into one entry, so the set can be smaller than the list.
		Set<Selector> result = Sets.newHashSet();
		// A null list throws NullPointerException.
		for (SelectorKey selectorKey : selectorKeys) {
			result.add(toSelector(selectorKey));
		}
		return result;
	}

}
