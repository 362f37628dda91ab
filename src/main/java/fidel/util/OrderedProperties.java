/*
 * A Properties subclass that records keys in a LinkedHashSet on put, remove and clear, so that
 * keys, keySet and entrySet follow insertion order while the inherited Hashtable still holds the
 * values.
 */
package fidel.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Properties that keep the order in which keys were put, so that store writes them in that order.
 */
public class OrderedProperties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	private final Set<Object> orderedKeys = new LinkedHashSet<Object>();

	@Override
	public synchronized Object put(Object key, Object value) {
		// Putting an existing key again keeps its first position, because adding to a
		// LinkedHashSet does not move an element it already holds.
		orderedKeys.add(key);
		return super.put(key, value);
	}

	@Override
	public synchronized Object remove(Object key) {
		orderedKeys.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized void clear() {
		orderedKeys.clear();
		super.clear();
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		// A copy is enumerated, so a put or remove made while the enumeration is read does not
		// change it.
		return Collections.enumeration(new LinkedHashSet<Object>(orderedKeys));
	}

	@Override
	public Set<Object> keySet() {
		return Collections.unmodifiableSet(new LinkedHashSet<Object>(orderedKeys));
	}

	@Override
	public synchronized Set<Map.Entry<Object, Object>> entrySet() {
		Map<Object, Object> ordered = new LinkedHashMap<Object, Object>();
		for (Object key : orderedKeys) {
			// Values come through super.get in key order. For example, putting b and then a yields
			// entries b, a.
			ordered.put(key, super.get(key));
		}
		return Collections.unmodifiableSet(ordered.entrySet());
	}
}
