package org.dortetor.database;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.dortetor.data.IcdDatabase;
import org.dortetor.model.Chapter;

/**
 * The database field is static, so each new repository closes and replaces the instance shared by
 * all repositories.
 */
public class ChapterRepository {

    private static IcdDatabase database;
    private Context context;

    public ChapterRepository(Context context) {
        this.context = context;
        if (database != null) {
            database.close();
        }
        database = new IcdDatabase(context);

        // A failed copy becomes an unchecked Error inside ensureDatabaseCopied, so callers have
        // no checked exception to handle.
        database.ensureDatabaseCopied();

        database.openDatabase();
    }

    /**
     * Expects six columns in this order: id, chapter number, start code, end code, description and
     * notes.
     */
    public static Chapter fromCursor(Cursor cursor) {
        Chapter chapter = new Chapter();
        chapter.setItemId(cursor.getInt(0));
        chapter.setChapterNumber(cursor.getInt(1));
        chapter.setStartCode(cursor.getString(2));
        chapter.setEndCode(cursor.getString(3));
        chapter.setDescription(cursor.getString(4));
        chapter.setNotes(cursor.getString(5));
        return chapter;
    }

    public ArrayList<Chapter> getChapters() {
        return database.listChapters();
    }

}
