/*
 * Handler in a chain that reports each String attribute value to an optional listener, then passes
 * the attribute on through ChainedHandler's addAttribute.
 */
package xml.attrs.forward;

import android.text.TextUtils;

import xml.attrs.XmlAttribute;

import events.listener.ValueListener;

public final class AttributeForwarder extends ChainedHandler {
	public final ValueListener listener;

	public AttributeForwarder(ChainedHandler next, ValueListener listener, String name) {
		super(next);
		this.listener = listener;

		// A null or empty name adds no attribute.
		if (!TextUtils.isEmpty(name)) {
			XmlAttribute attribute = new XmlAttribute("name", name);
			// Calls the superclass directly, so the listener is not told about this initial "name"
			// attribute.
			super.addAttribute(attribute.getNamespace(),
					attribute.getName(),
					attribute.getResourceId(),
					attribute.getType(),
					attribute.getValue()
			);
		}
	}

	@Override
	public final void addAttribute(String namespace, String name, int resourceId, int type, Object value) {
		// Values that are not Strings, or a null listener, skip the notification, but the
		// attribute is still passed on.
		if (value instanceof String && listener != null) {
			listener.onValue((String) value);
		}
		super.addAttribute(namespace, name, resourceId, type, value);
	}
}
