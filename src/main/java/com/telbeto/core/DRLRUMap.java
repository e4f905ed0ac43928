/*
 * Size-bounded LRU map from commons-collections that closes QuantumDataTree values when they are
 * evicted, with an add method that inserts through addMapping.
 */
package com.telbeto.core;

import org.apache.commons.collections.map.AbstractLinkedMap;
import org.apache.commons.collections.map.LRUMap;

class DRLRUMap extends LRUMap{

	private static final long serialVersionUID = 1L;

	public DRLRUMap(int size) {
		// The true flag makes LRUMap scan for a removable entry; since removeLRU always returns
		// true, the least recently used entry is evicted.
		super(size,true);
	}

	public void add(Object key,Object value){

		// Null keys are dropped without an error.
		if(key == null) return;

		int hashCode = hash(key);
		// Computes the bucket the same way put does before calling addMapping directly; any
		// exception is swallowed.
		int index = hashIndex(hashCode, data.length);

		try{
			super.addMapping(index, hashCode, key, value);
		}catch(Throwable e){

		}

	}

    /**
     * Closes a QuantumDataTree before LRUMap evicts it; values of other types are evicted
     * untouched.
     */
    @Override
	protected boolean removeLRU(AbstractLinkedMap.LinkEntry entry) {

    	Object value = entry.getValue();

    	if(value != null && value instanceof QuantumDataTree){

			QuantumDataTree qdt=(QuantumDataTree)value;

			qdt.close();
    	}

	    return true;
	}
}
