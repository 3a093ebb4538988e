package com.ixvalio.messages;

import java.util.Map;
import java.util.Set;

/**
 * A structure: a typed element identified by its codec type, carrying custom fields beside its
 * own ones.
 */
public interface StructureInterface extends MessageElement {

	short getCodecType();

	void setCustomField(String name, Object field) throws IllegalArgumentException;

	/**
	 * Like setCustomField, but a null value removes the entry.
	 */
	void forceCustomField(String name, Object field) throws IllegalArgumentException;

	Object getCustomField(String name);

	boolean hasCustomFields();

	boolean hasCustomField(String name);

	Set<Map.Entry<String, Object>> getCustomFields();

	boolean isCustomField(String name);

	/**
	 * The duplicators call this last, after the regular fields, so that the custom fields of the
	 * original are added to the copy.
	 */
	void copyCustomFieldsFrom(StructureInterface msg);

	void clearCustomFields();
}
