// Replacement for the ActiveAndroid ORM: entry point of a SELECT query.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
    public From from(Class<? extends Model> type) {
        return new From(type);
    }
}
