/*
 * Maps a click in the four-item Edit relationship dialog to a RelationAction on the owning
 * ContactActions, then releases its latch so updateContact proceeds.
 */
package kr.dratelio.load;

import android.content.DialogInterface;

class RelationDialogListener implements DialogInterface.OnClickListener {

	final ContactActions owner;

	RelationDialogListener(ContactActions owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 1:
			owner.action = RelationAction.Friend;
			break;
		case 2:
			owner.action = RelationAction.Family;
			break;
		// Index 3 is Unfollow, mapped to None, which updateContact turns into a removal.
		case 3:
			owner.action = RelationAction.None;
			break;
		default:
			owner.action = RelationAction.Contact;
			break;
		}
		owner.latch.countDown(); // Continue the background thread
	}
}
