/*
 * Stores dotted package rules in a trie with one node per segment, where the node for a rule's
 * last segment is marked terminal. matches walks the same segments, accepting early on wildcard
 * children.
 */
package rules.trie;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

import rules.trie.node.TrieNode;

import kotlin.text.StringsKt;

public final class PackageRuleTree {
    public final TrieNode root = new TrieNode();

    public final void addPackageRule(String packageNameRule) {
        Intrinsics.checkNotNullParameter(packageNameRule, "packageNameRule");
        TrieNode node = this.root;
        for (String segment : StringsKt.split(packageNameRule, new char[]{'.'}, false, 0)) {
            // An empty segment, as in "com..x" or "", stops the insert before marking terminal,
            // though nodes already created for earlier segments stay.
            if (segment.length() == 0) {
                return;
            }
            TrieNode trieNode = node.getChildren().get(segment);
            if (trieNode == null) {
                trieNode = new TrieNode();
                node.getChildren().put(segment, trieNode);
            }
            node = trieNode;
        }
        node.setTerminal(true);
    }

    public final boolean matches(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        TrieNode node = this.root;
        List list = StringsKt.split(packageName, new char[]{'.'}, false, 0);
        // Index of the last segment; for "com.example.foo" it is 2, the only position where a "*"
        // child can match.
        int size = list.size() - 1;
        Iterator it = list.iterator();
        int i = 0;
        while (it.hasNext()) {
            int i2 = i + 1;
            String segment = (String) it.next();
            // "**" matches all remaining segments, "*" only the last one
            if (node.getChildren().get("**") != null) {
                return true;
            }
            if (i == size && node.getChildren().get("*") != null) {
                return true;
            }
            node = node.getChildren().get(segment);
            if (node == null) {
                return false;
            }
            i = i2;
        }
        // Reached only when every segment had a child node, so an exact rule is needed: with only
        // "com.**" added, "com" ends on a non-terminal node and returns false.
        return node.isTerminal();
    }
}
