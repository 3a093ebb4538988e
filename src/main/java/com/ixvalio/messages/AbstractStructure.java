/*
 * Keeps a structure's custom fields in an insertion-ordered map that stays null until the first
 * write, so every reader treats a null map as empty. clone gives the copy its own map holding the
 * same value objects.
 */
package com.ixvalio.messages;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Custom fields held by the default structure implementations. The map is created on the first
 * write.
 */
public abstract class AbstractStructure implements StructureInterface, Cloneable {

	private Map<String, Object> customFields;

	public void setCustomField(String name, Object field) throws IllegalArgumentException {
		if (customFields == null) {
			customFields = new LinkedHashMap<String, Object>();
		}
		customFields.put(name, field);
	}

	/**
	 * Unlike setCustomField, which stores a null value under the name, a null field here removes
	 * the entry.
	 */
	public void forceCustomField(String name, Object field) throws IllegalArgumentException {
		if (field == null) {
			if (customFields != null) {
				customFields.remove(name);
			}
			return;
		}
		setCustomField(name, field);
	}

	public Object getCustomField(String name) {
		return customFields == null ? null : customFields.get(name);
	}

	public boolean hasCustomFields() {
		return customFields != null && !customFields.isEmpty();
	}

	public boolean hasCustomField(String name) {
		return customFields != null && customFields.containsKey(name);
	}

	/**
	 * Returns the map's live entry view, so calling setValue on an entry changes this structure.
	 */
	public Set<Map.Entry<String, Object>> getCustomFields() {
		if (customFields == null) {
			return Collections.emptySet();
		}
		return customFields.entrySet();
	}

	public boolean isCustomField(String name) {
		return hasCustomField(name);
	}

	/**
	 * Names that already exist are overwritten in place and keep their position in the order.
	 */
	public void copyCustomFieldsFrom(StructureInterface msg) {
		for (Map.Entry<String, Object> entry : msg.getCustomFields()) {
			setCustomField(entry.getKey(), entry.getValue());
		}
	}

	public void clearCustomFields() {
		if (customFields != null) {
			customFields.clear();
		}
	}

	/**
	 * A shallow copy with its own custom fields map.
	 */
	@Override
	public AbstractStructure clone() {
		try {
			AbstractStructure copy = (AbstractStructure) super.clone();
			if (customFields != null) {
				copy.customFields = new LinkedHashMap<String, Object>(customFields);
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			// Not reached in practice, since the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
