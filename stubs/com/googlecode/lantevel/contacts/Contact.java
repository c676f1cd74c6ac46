// Stand-in for the photo-service client library: a contact of the signed-in user.
package com.googlecode.lantevel.contacts;

import com.googlecode.lantevel.people.User;

public class Contact extends User {
    boolean friend, family;

    Contact(String id) {
        super(id);
    }

    public boolean isFriend() { return friend; }

    public boolean isFamily() { return family; }
}
