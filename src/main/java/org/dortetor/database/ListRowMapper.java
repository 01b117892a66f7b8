package org.dortetor.database;

import android.database.Cursor;

import org.dortetor.model.CategoryItem;

/**
 * Mapper for list rows to {@code CategoryItem} type.
 */
public class ListRowMapper {
    /**
     * Expects five columns in this order: id, chapter id, start code, end code and description.
     */
    public static CategoryItem fromCursor(Cursor cursor) {
        CategoryItem object = new CategoryItem();
        object.setItemId(cursor.getInt(0));
        object.setChapterId(cursor.getInt(1));
        object.setStartCode(cursor.getString(2));
        object.setEndCode(cursor.getString(3));
        object.setDescription(cursor.getString(4));
        return object;
    }
}
