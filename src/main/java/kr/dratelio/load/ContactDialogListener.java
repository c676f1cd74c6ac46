/*
 * Maps a click in the three-item Add as dialog to a RelationAction on the owning ContactActions,
 * then releases its latch.
 */
package kr.dratelio.load;

import android.content.DialogInterface;

class ContactDialogListener implements DialogInterface.OnClickListener {

	final ContactActions owner;

	ContactDialogListener(ContactActions owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Index 0 (Contact) takes the default branch, so any other index also becomes Contact.
		switch (which) {
		case 1:
			owner.action = RelationAction.Friend;
			break;
		case 2:
			owner.action = RelationAction.Family;
			break;
		default:
			owner.action = RelationAction.Contact;
			break;
		}
		owner.latch.countDown(); // Continue the background thread
	}
}
