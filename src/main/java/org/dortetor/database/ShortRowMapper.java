package org.dortetor.database;

import android.database.Cursor;

import org.dortetor.model.ChapterSummary;

/**
 * Mapper for small rows to {@code ChapterSummary} type.
 */
public class ShortRowMapper {
    /**
     * The query must select category id, group id and label as columns 0 to 2, in that order.
     */
    public static ChapterSummary fromCursor(Cursor cursor) {
        ChapterSummary object = new ChapterSummary();
        object.setCategoryId(cursor.getInt(0));
        object.setGroupId(cursor.getInt(1));
        object.setLabel(cursor.getString(2));
        return object;
    }
}
