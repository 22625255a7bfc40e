// Stand-in for Google Play Services 8.4 plus (com.google.android.gms.plus) written for this project
// (called members only). Sign-in is not rebuilt: it hands back the account set in
// stubs.google.account, e.g. "email=carol@example.org;id=2001;name=Carol;imageUrl=http://...;friends=2002,2003".
package com.google.android.gms.plus.model.people;

import com.google.android.gms.common.api.Releasable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** One page of people; iterating after release() finds none. */
public final class PersonBuffer implements Iterable<Person>, Releasable {
    private final List<Person> people;

    public PersonBuffer(List<Person> people) {
        this.people = new ArrayList<>(people);
    }

    @Override
    public Iterator<Person> iterator() {
        return people.iterator();
    }

    @Override
    public void release() {
        people.clear();
    }
}
