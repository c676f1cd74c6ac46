/*
 * Relationship picked in the contact dialogs; None means unfollow and removes the contact.
 */
package kr.dratelio.load;

public enum RelationAction {
	None, Contact, Friend, Family
}
