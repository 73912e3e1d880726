package pin;

import java.util.HashMap;
import java.util.Map;

/**
 * PIN numbers kept by their reversed digits, so that the PINs ending in a dialled suffix are
 * found: find() returns the one that shares the longest prefix with the caller's own PIN
 * (numbers of the same range), or null when no PIN ends with the suffix.
 */
public class Trie {
	private static class Node {
		HashMap<Character, Node> children = new HashMap<Character, Node>();
		boolean isPin;
	}

	private final Node root = new Node();

	public void insert(String pinNo) {
		Node node = root;
		// The digits are stored last to first. For example, 1234 follows the path 4, 3, 2, 1, so
		// PINs sharing a suffix share a path.
		for (int i = pinNo.length() - 1; i >= 0; i--)
			node = node.children.computeIfAbsent(pinNo.charAt(i), c -> new Node());
		node.isPin = true;
	}

	public void del(String pinNo) {
		Node node = node(pinNo);
		if (node != null)
			node.isPin = false;
	}

	public String find(String pinSuffix, String fromPinNo) {
		Node node = node(pinSuffix);
		// An empty suffix stops at the root, so every PIN competes.
		return node == null ? null : best(node, pinSuffix, fromPinNo == null ? "" : fromPinNo, null);
	}

	private Node node(String suffix) {
		Node node = root;
		for (int i = suffix.length() - 1; i >= 0 && node != null; i--)
			node = node.children.get(suffix.charAt(i));
		return node;
	}

	private String best(Node node, String pinNo, String fromPinNo, String best) {
		if (node.isPin && (best == null || commonPrefix(pinNo, fromPinNo) > commonPrefix(best, fromPinNo)))
			best = pinNo;
		for (Map.Entry<Character, Node> child : node.children.entrySet())
			best = best(child.getValue(), child.getKey() + pinNo, fromPinNo, best);
		return best;
	}

	private static int commonPrefix(String a, String b) {
		int i = 0;
		while (i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i))
			i++;
		return i;
	}
}
