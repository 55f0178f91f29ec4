// Replacement for the LitePal library, which the registry does not serve: entry points, backed by
// Android's SQLite (see org.litepal.crud.LitePalStore).
package org.litepal;

import android.content.Context;

import org.litepal.crud.LitePalStore;

public class LitePal {
    /** Remembers the context; the database opens on first use (name and tables from assets/litepal.xml if present). */
    public static void initialize(Context context) {
        LitePalStore.initialize(context);
    }

    /** conditions[0] is a SQL condition with ? placeholders, the rest are its arguments. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }
}
