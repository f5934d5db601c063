// Stand-in for ActiveAndroid (com.activeandroid.annotation.Column): written from this app's calls,
// part of a small working ORM on android.database.sqlite.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stores a field in the named column: String as TEXT, int, long and boolean as INTEGER, double and
 * float as REAL, a Model as the Id of its row, referencing that row's table with onDelete.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    /** What deleting the referenced row does to this row. */
    enum ForeignKeyAction {
        NO_ACTION, CASCADE;

        /** The action as SQL writes it. */
        public String toSql() {
            return name().replace('_', ' ');
        }
    }
}
