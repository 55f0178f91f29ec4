// Replacement for the LitePal library, which the registry does not serve: a query built by LitePal.where.
package org.litepal;

import java.util.List;

import org.litepal.crud.LitePalStore;

public class FluentQuery {
    private final String[] conditions;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return LitePalStore.find(modelClass, conditions);
    }
}
