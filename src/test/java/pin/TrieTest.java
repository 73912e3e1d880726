/*
 * Checks that find picks, among PINs ending in the dialed digits, the one that shares the caller's
 * prefix: 1234 from 8801711009999 finds 8801711001234, and after del it falls back to the other
 * range.
 */
package pin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TrieTest
{
	@Test
	void pinIsFoundBySuffixInTheCallersRange()
	{
		Trie trie = new Trie();
		trie.insert("8801711001234");
		trie.insert("8801811001234");
		trie.insert("8801711005678");

		assertEquals("8801711001234", trie.find("1234", "8801711009999"));
		assertEquals("8801811001234", trie.find("1234", "8801811000000"));
		assertNull(trie.find("4321", "8801711009999"));

		trie.del("8801711001234");
		assertEquals("8801811001234", trie.find("1234", "8801711009999"));
	}
}
