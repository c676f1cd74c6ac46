/*
 * Orders The Commons institutions by name, case-sensitively, for sorting in LoadPeopleListTask.
 */
package kr.dratelio.load;

import com.googlecode.lantevel.util.BuddyIconable;

import java.util.Comparator;

class InstitutionNameComparator implements Comparator<BuddyIconable> {
    final LoadPeopleListTask contactTask;

    InstitutionNameComparator(LoadPeopleListTask loadPeopleListTask) {
        this.contactTask = loadPeopleListTask;
    }

    @Override
    public int compare(BuddyIconable o1, BuddyIconable o2) {
        return compareByName(o1, o2);
    }

    public int compareByName(BuddyIconable o1, BuddyIconable o2) {
        // A null first argument is smaller and a null second argument is larger. "Museum" precedes
        // "archive" because uppercase letters sort before lowercase.
        return o1 == null ? -1 : o2 == null ? 1 : o1.getName().compareTo(o2.getName());
    }

}
