/*
 * A binary min-heap of dialogs ordered by m_ForcedEndTime, stored from index 1 in a Vector whose
 * slot 0 is unused, so the children of i sit at 2i and 2i+1. m_map records each dialog's current
 * index, so fixHeap(Dialog) can reposition a dialog whose end time changed without searching.
 * Every move updates both the vector and the map, which keeps them in step.
 */
package timers;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import state.Dialog;

public class MinHeap {

	public static MinHeap minHeap = null;
	private Vector<Dialog> elements = new Vector<Dialog>();
	/**
	 * Static and replaced by each new MinHeap, so all instances share the most recent map.
	 */
	public static Hashtable<Dialog, Integer> m_map;

	static Logger logger = Logger.getLogger(MinHeap.class);

	public MinHeap() {

		// Placeholder that keeps the root at index 1.
		elements.add(null);
		m_map = new Hashtable<Dialog, Integer>();

	}

	/**
	 * Sifts up by moving a hole: each later parent moves down until the parent's end time is not
	 * greater. For example, with [_,5,9], adding 3 moves 5 to index 3 and puts 3 at the root.
	 */
	public void add(Dialog p_Dialog) {

		elements.add(null);
		int index;
		for (index = elements.size() - 1; index > 1
				&& getParent(index).m_ForcedEndTime > p_Dialog.m_ForcedEndTime; index = getParentIndex(index)) {

			elements.set(index, getParent(index));
			m_map.put(getParent(index), new Integer(index));

		}

		elements.set(index, p_Dialog);
		m_map.put(p_Dialog, new Integer(index));

	}

	public Dialog peek() {

		if (elements.size() <= 1) {
			return null;
		} else {
			return elements.get(1);
		}

	}

	/**
	 * Takes the root, moves the last element into its place and sifts it down; with one element,
	 * the list just shrinks. Returns null on an empty heap.
	 */
	public synchronized Dialog remove() {

		if (elements.size() > 1) {

			m_map.remove(elements.get(1));

			Dialog minimum = elements.get(1);
			int lastIndex = elements.size() - 1;
			Dialog last = elements.remove(lastIndex);

			if (lastIndex > 1) {
				elements.set(1, last);
				m_map.put(last, new Integer(1));
				fixHeap();
			}

			return minimum;

		} else {
			logger.debug("Heap is Empty cannot remove");
		}

		return null;

	}

	/**
	 * Only one of the two passes moves the entry, depending on whether its end time grew or
	 * shrank.
	 */
	public void fixHeap(int pos) {

		fixHeapDown(pos);
		fixHeapUp(pos);

	}

	/**
	 * Does nothing for a dialog that is not in the map.
	 */
	public void fixHeap(Dialog p_Transaction) {
		int pos = getObjectPositionInMap(p_Transaction);
		if (pos != -1) {
			fixHeapDown(pos);
			fixHeapUp(pos);
		}

	}

	private void fixHeap() {

		fixHeapDown(1);

	}

	/**
	 * Swaps the entry with its parent while it is earlier, and climbs to the root either way.
	 */
	private void fixHeapUp(int pos) {

		int topIndex = 1;
		int curIndex = pos;
		boolean more = true;
		Dialog curTransaction, root;
		int rootIndex;
		while (more) {
			curTransaction = (Dialog) elements.get(curIndex);
			rootIndex = curIndex >> 1;

			if (rootIndex >= topIndex) {
				root = elements.get(rootIndex);

				if (curTransaction.m_ForcedEndTime < root.m_ForcedEndTime) {

					elements.set(curIndex, root);
					m_map.put(root, new Integer(curIndex));
					curIndex = rootIndex;
					elements.set(curIndex, curTransaction);
					m_map.put(curTransaction, new Integer(curIndex));

				}
				curIndex = rootIndex;
			}

			else {
				more = false;
			}

		}

	}

	/**
	 * Holds the starting entry aside, moves the earlier child up into the hole until neither child
	 * is earlier, and then places the entry there. On equal times the left child is chosen.
	 */
	private void fixHeapDown(int pos) {

		Dialog childTransaction, rootTrasaction = elements.get(pos);

		int lastIndex = elements.size() - 1;
		int index = pos;

		boolean more = true;

		while (more) {

			int childIndex = 2 * index;

			if (childIndex <= lastIndex) {

				childTransaction = getLeftChild(index);

				if (2 * index + 1 <= lastIndex) {

					if (getRightChild(index).m_ForcedEndTime < childTransaction.m_ForcedEndTime) {
						childIndex = 2 * index + 1;
						childTransaction = getRightChild(index);
					}

				}

				if (childTransaction.m_ForcedEndTime < rootTrasaction.m_ForcedEndTime) {

					elements.set(index, childTransaction);
					m_map.put(childTransaction, new Integer(index));
					index = childIndex;

				} else {
					more = false;
				}

			} else {
				more = false;
			}

		}

		elements.set(index, rootTrasaction);
		m_map.put(rootTrasaction, new Integer(index));

	}

	public int size() {

		return elements.size() - 1;

	}

	private int getParentIndex(int index) {

		return index / 2;

	}

	private Dialog getLeftChild(int index) {

		return elements.get(2 * index);

	}

	private Dialog getRightChild(int index) {

		return elements.get(2 * index + 1);

	}

	private Dialog getParent(int index) {

		return elements.get(index / 2);

	}

	/**
	 * Returns -1 for a dialog that is not in the heap.
	 */
	private int getObjectPositionInMap(Dialog p_Transaction) {
		if (m_map.get(p_Transaction) != null) {
			return m_map.get(p_Transaction).intValue();
		} else {
			return -1;
		}
	}

}
