// Replacement for the ActiveAndroid ORM: a SELECT query on one model table.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;

/**
 * Only where and orderBy are offered here, while ActiveAndroid's From also has joins, groupBy,
 * limit and offset.
 */
public class From {
    private final Class<? extends Model> type;
    private String where;
    private Object[] args = new Object[0];
    private String orderBy;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    public From where(String clause, Object... args) {
        this.where = clause;
        this.args = args;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return ActiveAndroid.select((Class<T>) type, where, args, orderBy);
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
