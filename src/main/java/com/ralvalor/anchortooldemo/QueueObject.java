/*
 * Pairs a queued item with its weight for Nervenet's queues.
 */
package com.ralvalor.anchortooldemo;

class QueueObject {
	Object item;
	double weight;
	QueueObject(Object item, double weight) {
		this.item = item;
		this.weight = weight;
	}
	
}
