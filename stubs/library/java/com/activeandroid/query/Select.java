// Stand-in for ActiveAndroid (com.activeandroid.query.Select): written from this app's calls, part of
// a small working ORM on android.database.sqlite.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a query for the rows of a Model class: SELECT * (Id and every column). */
public final class Select {

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, true);
    }
}
