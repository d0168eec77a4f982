/*
 * Holds one XML attribute's name and value, and works out its resource id and TypedValue type
 * lazily. The id lookup scans the bundled public.xml asset through PublicIds, uses its shared
 * name-to-id cache so repeated names skip the scan, and stores the result in resourceId.
 */
package xml.attrs;

import android.util.TypedValue;

import core.App;

import java.io.InputStream;
import java.util.HashMap;

import res.xml.ids.PublicIds;

public final class XmlAttribute {
	public String namespace = "http://schemas.android.com/apk/res/android";
	public final String name;
	/**
	 * -1 marks an unresolved id.
	 */
	public       int    resourceId = -1;
	public       int    type;
	public final Object value;

	public XmlAttribute(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Looks up the attribute's id in the bundled public.xml and remembers it.
	 *
	 * @return resource id, or -1 if it can't be resolved
	 */
	public final int getResourceId() {
		// Only a positive id counts as resolved, so a stored -1 makes each call try the lookup
		// again.
		if (resourceId > 0) return resourceId;

		// For any other namespace the current resourceId is returned unchanged.
		if ("http://schemas.android.com/apk/res/android".equals(namespace)) {
			int id;
			try (InputStream stream = App.context.getAssets().open("public.xml")) {
				HashMap cache = PublicIds.cache;
				Integer cached = (Integer) cache.get(name);
				if (cached != null && cached.intValue() > 0) {
					id = cached;
				}
				else {
					// For example, a result of "0x10" is parsed from "10" in base 16, giving 16.
					String hex = PublicIds.findId(stream, name);
					if (hex != null) {
						// skip the "0x" prefix
						id = Integer.parseInt(hex.substring(2), 16);
						cache.put(name, id);
					}
					else {
						id = -1;
					}
				}
			}
			catch (Exception e) {
				// A missing asset, a failed read or a malformed hex string all give -1.
				e.printStackTrace();
				id = -1;
			}
			resourceId = id;
		}
		return resourceId;
	}

	public final String getName() {
		return name;
	}

	public final String getNamespace() {
		return namespace;
	}

	public final int getType() {
		// 0 means not yet computed; values other than String and Boolean keep type 0.
		if (type == 0) {
			if (value instanceof String) type = TypedValue.TYPE_STRING;
			else if (value instanceof Boolean) type = TypedValue.TYPE_INT_BOOLEAN;
		}
		return type;
	}

	public final Object getValue() {
		return value;
	}
}
