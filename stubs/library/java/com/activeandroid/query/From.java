// Stand-in for ActiveAndroid (com.activeandroid.query.From): written from this app's calls, part of a
// small working ORM on android.database.sqlite.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.Collections;
import java.util.List;

/**
 * The clauses of a select or a delete. The SQL fragments are used as written and go into the SQL in
 * SQL's order (WHERE, GROUP BY, ORDER BY, LIMIT), whatever the order of the calls.
 */
public final class From<T extends Model> {

    private final Class<T> type;
    private final boolean select;
    private String where;
    private Object[] args = {};
    private String groupBy;
    private String orderBy;
    private Integer limit;

    From(Class<T> type, boolean select) {
        this.type = type;
        this.select = select;
    }

    /** The WHERE clause; each ? takes the next arg, bound as its String (null as NULL). */
    public From<T> where(String clause, Object... args) {
        this.where = clause;
        this.args = args;
        return this;
    }

    public From<T> groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    /** Runs the query: the rows of a select; a delete deletes and gives an empty list. */
    public List<T> execute() {
        StringBuilder sql = new StringBuilder(select ? "SELECT * FROM " : "DELETE FROM ");
        sql.append(ActiveAndroid.getTableName(type));
        if (where != null) sql.append(" WHERE ").append(where);
        if (groupBy != null) sql.append(" GROUP BY ").append(groupBy);
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        if (limit != null) sql.append(" LIMIT ").append(limit);
        if (select) {
            return ActiveAndroid.query(type, sql.toString(), args);
        }
        ActiveAndroid.execute(type, sql.toString(), args);
        return Collections.emptyList();
    }

    /** The first row of a select, or null when there is none. */
    public T executeSingle() {
        limit = 1;
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
