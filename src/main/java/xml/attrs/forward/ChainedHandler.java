/*
 * Base of a chain of handlers: each method, unless a subclass overrides it, forwards the call
 * unchanged to parent, and a link with no parent ends the call silently.
 */
package xml.attrs.forward;

/**
 *
 * 责任链模式
 *
 */
public abstract class ChainedHandler {
    /** The next in chain */
    public ChainedHandler parent;

    public ChainedHandler() {
    }

    /**
     * A null parent makes this the last link.
     */
    public ChainedHandler(ChainedHandler parent) {
        this.parent = parent;
    }

    public void dispatch() {
        if (parent != null) {
            parent.dispatch();
        }
    }

    public void dispatch(int operation) {
        if (parent != null) {
            parent.dispatch(operation);
        }
    }

    public void dispatch(int operation, String message) {
        if (parent != null) {
            parent.dispatch(operation, message);
        }
    }

    public void addAttribute(String namespace, String name, int resourceId, int type, Object value) {
        if (parent != null) {
            parent.addAttribute(namespace, name, resourceId, type, value);
        }
    }

    /**
     * If no link overrides find, the call runs to the end of the chain and yields null.
     */
    public ChainedHandler find(String applicationInfo, String from) {

        if (parent != null) {
            return parent.find(applicationInfo, from);
        }

        return null;
    }
}
