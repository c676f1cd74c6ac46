/*
 * The running total and call count for one category/action/label event, changed under
 * InflikrApplication's map lock.
 */
package kr.dratelio;

class EventAggregate {
	String category;
	String action;
	String label;
	volatile Long value;
	volatile int count;
	
	final InflikrApplication owner;
	EventAggregate(InflikrApplication owner)
	{
		this.owner = owner;
	}
}
