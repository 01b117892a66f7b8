package org.dortetor.database;

import android.database.Cursor;

import org.dortetor.model.StandardItem;

/**
 * Mapper for full rows to {@code StandardItem} type.
 */
public class FullRowMapper {
    /**
     * Expects seven columns in this order: id, group id, code, group, description, notes and
     * extra.
     */
    public static StandardItem fromCursor(Cursor cursor) {
        StandardItem object = new StandardItem();
        object.setItemId(cursor.getInt(0));
        object.setGroupId(cursor.getInt(1));
        object.setCode(cursor.getString(2));
        object.setGroup(cursor.getString(3));
        object.setDescription(cursor.getString(4));
        object.setNotes(cursor.getString(5));
        object.setExtra(cursor.getString(6));
        return object;
    }
}
