// Stand-in for ActiveAndroid (com.activeandroid.annotation.Table): written from this app's calls, part
// of a small working ORM on android.database.sqlite.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the table that stores a Model class. The table has an "Id" INTEGER PRIMARY KEY
 * AUTOINCREMENT and one column per {@link Column} field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();
}
