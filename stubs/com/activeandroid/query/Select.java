// Stand-in for ActiveAndroid: starts a query that reads whole rows into models.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
