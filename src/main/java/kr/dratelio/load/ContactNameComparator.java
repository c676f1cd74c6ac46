/*
 * Orders contacts by name while ignoring case, for sorting the contact list in
 * LoadPeopleListTask.loadContacts.
 */
package kr.dratelio.load;

import android.annotation.SuppressLint;

import com.googlecode.lantevel.util.BuddyIconable;

import java.util.Comparator;

class ContactNameComparator implements Comparator<BuddyIconable> {
    final LoadPeopleListTask contactTask;

    ContactNameComparator(LoadPeopleListTask loadPeopleListTask) {
        this.contactTask = loadPeopleListTask;
    }

    @Override
    public int compare(BuddyIconable o1, BuddyIconable o2) {
        return compareByNameIgnoreCase(o1, o2);
    }

    @SuppressLint("DefaultLocale")
    public int compareByNameIgnoreCase(BuddyIconable o1, BuddyIconable o2) {
        // Nulls sort first and two nulls are equal. Otherwise names are lowercased with the
        // default locale, so "alice" comes before "Bob", although 'B' precedes 'a' in plain String
        // order.
        return o1 == null ? (o2 == null ? 0 : -1) : o2 == null ? 1 : o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
    }

}
