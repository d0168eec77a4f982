package rules.trie.node;

import java.util.HashMap;
import java.util.Map;

/** A node of a rule tree: children by segment, terminal where a rule ends. */
public final class TrieNode {
    private final Map<String, TrieNode> children = new HashMap<>();
    private boolean terminal;

    public Map<String, TrieNode> getChildren() {
        return children;
    }

    public boolean isTerminal() {
        return terminal;
    }

    public void setTerminal(boolean terminal) {
        this.terminal = terminal;
    }
}
