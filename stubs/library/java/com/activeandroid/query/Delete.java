// Stand-in for ActiveAndroid (com.activeandroid.query.Delete): written from this app's calls, part of
// a small working ORM on android.database.sqlite.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a delete of the rows of a Model class. */
public final class Delete {

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, false);
    }
}
