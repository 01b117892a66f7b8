/*
 * Turns one row of a detail query into a SubcategoryItem by reading fixed column positions.
 */
package org.dortetor.database;

import android.database.Cursor;

import org.dortetor.model.SubcategoryItem;

/**
 * Mapper for detail rows to {@code SubcategoryItem} type.
 */
public class DetailRowMapper {
    public static SubcategoryItem fromCursor(Cursor cursor) {
        SubcategoryItem object = new SubcategoryItem();
        object.setItemId(cursor.getInt(0));
        object.setCategoryId(cursor.getInt(1));
        object.setCode(cursor.getString(2));
        object.setDescription(cursor.getString(3));
        object.setParentCode(cursor.getString(4));
        object.setSubtitle(cursor.getString(5));
        object.setTitle(cursor.getString(6));
        // Columns 7 and 8 are never read, but the query must still select them so that notes,
        // extra and the favorite flag sit at positions 9 to 11.
        object.setNotes(cursor.getString(9));
        object.setExtra(cursor.getString(10));
        object.setFavorite(cursor.getInt(11) > 0);
        return object;
    }
}
