// Replacement for the LitePal library, which the registry does not serve: base class of stored
// models; one row per object in the table of its class (see LitePalStore).
package org.litepal.crud;

import android.util.Log;

public class LitePalSupport {
    /** Row id, 0 while not saved. Transient, so neither Gson nor Serializable writes it. */
    transient long baseObjId;

    /** Inserts the object, or updates its row if it was saved or found before. */
    public boolean save() {
        try {
            LitePalStore.save(this);
            return true;
        } catch (RuntimeException e) {
            Log.e("LitePal", "save failed", e);
            return false;
        }
    }

    /** Deletes the object's row; returns the number of rows deleted. */
    public int delete() {
        return LitePalStore.delete(this);
    }
}
