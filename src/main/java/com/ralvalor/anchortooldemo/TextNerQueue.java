package com.ralvalor.anchortooldemo;

// Java program to implement queue data structure
class TextNerQueue {
	// it has to be private .
	private class Node {
		/**
		 * Plain FIFO node. The weight is carried along but never affects order.
		 */
		QueueObject mQueueObject;
		// reference to next node in
		// linked list
		Node next;

		// constructor
		Node(Object item, double weight) {
			mQueueObject = new QueueObject(item, weight);
			next = null; // current node is a tail
			// node
		}
	}

	// maximum limit .
	private long maxLimit = 1000L;
	// count of objects stored in
	// current Queue and current
	// end elements in queue
	private long count;
	private Node head; // front of Queue
	private Node tail; // rear of Queue

	// constructor
	TextNerQueue(long max) {
		// Capacity is the smaller of max and 1000. For example, 5000 gives 1000 and 10 gives 10. A
		// zero or negative max makes every put a no-op.
		if (max < maxLimit) {
			maxLimit = max;
		}
		// initially our Queue is empty .
		count = 0;
		head = null;
		tail = null;
	}

	// function to check that the
	// current queue is empty
	// or not
	synchronized boolean isEmpty() { return head == null; }

	// to get current objects count
	// stored in queue
	synchronized long getCount() { return this.count; }

	// to clear the queue
	synchronized void clear() {
		this.count = 0;
		this.head = this.tail = null;
	}

	// to add Object to Queue's back
	synchronized void put(Object item, double weight) {
		// When the queue is full, the item is dropped without any signal to the caller.
		if (this.count < maxLimit) {
			// store current last node .
			// enq operation of ginving a
			// value for new node
			// new node at last.
			// make a old node next.
			Node oldTail = this.tail;
			this.tail = new Node(item, weight);
			// head is still null on the first insert even though tail was just set, so isEmpty()
			// is true here and head is linked to the new node.
			if (this.isEmpty()) {
				this.head = this.tail;
			} else {
				oldTail.next = this.tail;
			}
			// increases queue count by one
			this.count += 1;
		}
	}

	// to add Object to Queue's back
	synchronized void put(QueueObject object) {
		if (this.count < maxLimit) {
			// store current last node .
			// enq operation of ginving a
			// value for new node
			// new node at last.
			// make a old node next.
			Node oldTail = this.tail;
			// Stores a new QueueObject built from the item and weight, not the passed object.
			this.tail = new Node(object.item, object.weight);
			if (this.isEmpty()) {
				this.head = this.tail;
			} else {
				oldTail.next = this.tail;
			}
			// increases queue count by one
			this.count += 1;
		}
	}

	// To Remove first element and
	// return it
	synchronized QueueObject get() {
		QueueObject result = null;
		// Returns null when empty. tail keeps pointing at the removed node, but head is null, so
		// the next put resets both.
		if (this.count > 0) {
			result = this.head.mQueueObject;
			Node nextHead = this.head.next;
			this.head = nextHead;
			// decreases queue count by one
			this.count -= 1;
		}
		return result;
	}
}
