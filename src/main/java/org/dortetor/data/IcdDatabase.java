/*
 * Gives the app access to a prebuilt SQLite file of chapters, groups, categories and subcategories
 * that ships in the assets. The constructor reads a numeric language preference. When no openable
 * file exists in the app's databases directory, it copies the asset file there, and then it opens
 * its own connection to that file. Most query methods get a connection from the helper, filter
 * rows by the language value, turn each row into a model through a row-mapper class, and close
 * both the cursor and the connection before returning. List and search queries page 15 rows at a
 * time. Single-row lookups return an empty model object when no row matches. When the language
 * value is "0", text searches remove accents from the query and match it against a normalized
 * description column.
 */
package org.dortetor.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.dortetor.database.ChapterRepository;
import org.dortetor.database.DetailRowMapper;
import org.dortetor.database.FullRowMapper;
import org.dortetor.database.ListRowMapper;
import org.dortetor.database.ShortRowMapper;
import org.dortetor.model.Chapter;
import org.dortetor.model.CategoryItem;
import org.dortetor.model.ChapterSummary;
import org.dortetor.model.StandardItem;
import org.dortetor.model.SubcategoryItem;

/**
 * A SQLiteOpenHelper whose schema comes entirely from the copied asset file, which is why onCreate
 * does nothing.
 */
public class IcdDatabase extends SQLiteOpenHelper {

    // The Android's default system path of your application database.
    private String dbPath, locale, tag = "db log";
    private final Context context;
    /**
     * Set by openDatabase and released in close(). The query methods do not use it; they go
     * through getReadableDatabase or getWritableDatabase instead.
     */
    private SQLiteDatabase database;

    public IcdDatabase(Context context) {

        // The helper opens the file named "cid10_v5" and expects user_version 5. On a mismatch it
        // calls onUpgrade or onDowngrade, and both leave the file as it is.
        super(context, "cid10_v5", null, 5);
        this.context = context;
        // This must be the same directory the helper uses for "cid10_v5", so that the copied file
        // is the one the helper later opens.
        this.dbPath = context.getApplicationInfo().dataDir + "/databases/";
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        // The int preference is turned into a decimal string such as "0" or "1", with 0 when the
        // preference is unset. Many queries concatenate it straight into the SQL, while others
        // bind it as an argument.
        this.locale = String.valueOf(prefs.getInt("language", 0));
        // The copy has to come first. openDatabase passes no create flag, so opening a path that
        // does not exist yet throws a SQLiteException.
        this.ensureDatabaseCopied();
        this.openDatabase();
    }

    // Verifica se o banco existe
    private boolean databaseExists() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = dbPath + "cid10_v5";
            // A read-only open is the existence test. A missing file, or any file SQLite cannot
            // open, raises SQLiteException and is treated as absent, which leads to a fresh copy.
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READONLY);
            Log.d(tag, "Database Existe");
        } catch (SQLiteException e) {
            Log.d(tag, "Database doesn't exists yet");
        }
        if (checkDB != null) {
            // Closes the probe connection so it is not still holding the file when the copy
            // overwrites it.
            checkDB.close();
        }
        return checkDB != null;
    }

    // Copia o banco do assets para o dir correto
    private void copyDatabase() throws IOException {
        InputStream myInput = context.getAssets().open("cid10_v5");
        String outFileName = dbPath + "cid10_v5";
        // FileOutputStream truncates any existing file, so the asset replaces the empty file the
        // helper created.
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1 KB chunks. The loop ends when read returns 0 or -1 at the end of the asset.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
        Log.d(tag, "Existe");
    }

    /**
     * Marca ou desmarca uma subcategoria como favorita e retorna numero de linhas afetadas
     *
     * @return number of rows affected
     */
    public int setSubcategoryFavorite(String id, boolean isFavorite) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Android stores a Boolean as the integer 1 or 0. This matches the "favorite = 1" filters
        // in listSubcategories and searchSubcategories.
        contentValues.put("favorite", isFavorite);
        // There is no locale condition here, so every row with this subcat code is updated in
        // every language. The returned count is 0 when the code matches no row.
        int rows = db.update("subcategorias", contentValues, "subcat=?", new String[]{id});
        return rows;
    }

    public ArrayList<SubcategoryItem> listSubcategories(int page, boolean isFavorite) {

        ArrayList<SubcategoryItem> subcatList = new ArrayList<SubcategoryItem>();
        SQLiteDatabase db = this.getWritableDatabase();
        String favSelect = "", sql;
        if (isFavorite) {
            favSelect = " AND favorite = 1";
        }

        // page goes straight into OFFSET as a row count. For example, page 15 skips 15 rows and
        // returns rows 16 to 30, while page 1 skips only a single row.
        sql = "SELECT * FROM subcategorias where locale = " + locale + favSelect + " LIMIT 15 OFFSET " + page;
        Cursor cursor = db.rawQuery(sql, null);
        // moveToFirst returns false on an empty result, so an empty list is returned in that case.
        if (cursor.moveToFirst()) {
            do {
                SubcategoryItem sub = DetailRowMapper.fromCursor(cursor);
                subcatList.add(sub);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return subcatList;
    }

    public ArrayList<Chapter> searchChapters(String query, int page) {

        ArrayList<Chapter> chapters = new ArrayList<Chapter>();
        SQLiteDatabase db = this.getWritableDatabase();

        String field = "descricao";
        if (locale.equals("0")) {
            // NFD splits an accented letter into its base letter and a combining mark, and the
            // regex then removes every non-ASCII character. For example, "doenças" becomes
            // "doencas".
            query = Normalizer.normalize(query, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
            field = "descricao_normalized";
        }

        // Normalized text is matched against descricao_normalized only when the language is "0".
        // Other languages match raw descricao. There is no LIMIT, and an empty query becomes "%%",
        // which matches every chapter in the language.
        String sql = "SELECT * FROM capitulos WHERE " + field + " LIKE ? and locale = " + locale;
        Cursor cursor = db.rawQuery(sql, new String[]{"%" + query + "%"});
        if (cursor.moveToFirst()) {
            do {
                Chapter c = ChapterRepository.fromCursor(cursor);
                chapters.add(c);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return chapters;
    }

    public ArrayList<StandardItem> listCategoriesInRange(String start, String end) {

        ArrayList<StandardItem> categoriesList =
                new ArrayList<StandardItem>();
        SQLiteDatabase db = this.getWritableDatabase();

        // The codes are compared as text and both bounds are included. For example, "A00" to "A09"
        // includes "A05" and excludes "A10".
        String sql = "SELECT * FROM categorias WHERE " +
                "cat >= ? and cat <= ? and locale = " + locale;

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(start), String.valueOf(end)});
        if (cursor.moveToFirst()) {
            do {
                StandardItem cat = FullRowMapper
                        .fromCursor(cursor);
                categoriesList.add(cat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return categoriesList;
    }

    // Returns a list of categories, matching category code and query
    // optionally if code is null do a plain query on categorias
    // NFD (Decomposição canônica)
    public ArrayList<StandardItem> searchCategories(String categoryCode, String query, int page) {

        ArrayList<StandardItem> catList = new ArrayList<StandardItem>();

        String sql;
        String[] args;
        SQLiteDatabase db = this.getWritableDatabase();

        String field = "descricao";
        if (locale.equals("0")) {
            // The query is normalized before either branch runs. In the branch below, the same
            // accent-stripped text is also matched against cat.
            query = Normalizer.normalize(query, Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "");
            field = "descricao_normalized";
        }
        // With no code, a row matches if the query appears in its code or in its description. With
        // a code, both conditions must hold. For example, code "A0" with query "febre" gives cat
        // LIKE '%A0%' AND the description LIKE '%febre%'.
        if (categoryCode == null) {
            sql = "SELECT * FROM categorias WHERE (cat LIKE ? OR " + field +
                    " LIKE ?) and locale = " + locale + " LIMIT 15 OFFSET " + page;
            args = new String[]{"%" + query + "%", "%" + query + "%"};
        } else {
            sql = "SELECT * FROM categorias WHERE cat LIKE ? AND " +
                    field + " LIKE ? and locale = " + locale + " LIMIT 15 OFFSET " + page;
            args = new String[]{"%" + categoryCode + "%", "%" + query + "%"};
        }
        Cursor cursor = db.rawQuery(sql, args);
        if (cursor.moveToFirst()) {
            do {

                StandardItem cat = FullRowMapper
                        .fromCursor(cursor);
                catList.add(cat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return catList;
    }

    // Returns a list of subcategories, matching category code and query
    // optionally if code is null do a plain query on subcategorias
    public ArrayList<SubcategoryItem> searchSubcategories(String subcat, String query, int page, boolean isFavorite) {

        ArrayList<SubcategoryItem> subcatList = new ArrayList<SubcategoryItem>();
        SQLiteDatabase db = this.getWritableDatabase();
        String sql, favSelect = "";
        String[] args;
        if (isFavorite) {
            favSelect = " AND favorite = 1";
        }

        String field = "descricao";
        if (locale.equals("0")) {
            query = Normalizer.normalize(query, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
            field = "descricao_normalized";
        }

        if (subcat == null) {
            sql = "SELECT * FROM subcategorias WHERE (subcat LIKE ? OR " +
                    field + " LIKE ?) and locale = " + locale + favSelect + " LIMIT 15 OFFSET " + page;
            // Dots are removed only from the code pattern. A typed "A01.0" is matched against
            // subcat as "%A010%", while the description pattern keeps the dot.
            args = new String[]{"%" + query.replace(".", "") + "%", "%" + query + "%"};
        } else {
            sql = "SELECT * FROM subcategorias WHERE subcat LIKE ? AND " +
                    field + " LIKE ? and locale = " + locale + favSelect + " LIMIT 15 OFFSET " + page;
            // When a subcat code is passed, it is used as given, dots included.
            args = new String[]{"%" + subcat + "%", "%" + query + "%"};
        }
        Cursor cursor = db.rawQuery(sql, args);
        if (cursor.moveToFirst()) {
            do {
                SubcategoryItem sub = DetailRowMapper.fromCursor(cursor);
                subcatList.add(sub);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return subcatList;
    }

    // Retorna uma categoria a partir do seu id
    public StandardItem getCategory(int category_id) {

        SQLiteDatabase db = this.getReadableDatabase();
        StandardItem cat = new StandardItem();
        // The locale is bound as an argument here rather than concatenated. If no row matches, the
        // caller gets the empty StandardItem created above.
        Cursor cursor = db.query("categorias", new String[]{"*"}, "id=?and locale=?",
                new String[]{String.valueOf(category_id), locale}, null, null, null,
                null);

        if (cursor.moveToFirst()) {
            cat = FullRowMapper.fromCursor(cursor);
        }

        cursor.close();
        db.close();
        return cat;
    }

    // Retorna um grupo a partir do descricao normalize
    public CategoryItem getGroupByName(String name) {

        List<CategoryItem> list = new ArrayList<CategoryItem>();
        SQLiteDatabase db = this.getWritableDatabase();
        // This is an exact match with no locale condition, and name is not normalized here, so the
        // text passed in must already be in normalized form. A null name becomes the literal
        // string "null" through String.valueOf.
        String sql = "SELECT * FROM grupos WHERE descricao_normalized = ?";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(name)});

        if (cursor.moveToFirst()) {
            do {
                CategoryItem cat = ListRowMapper.fromCursor(cursor);
                list.add(cat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // An empty CategoryItem is returned when no group matches. When several match, only the
        // first row is returned.
        return list.isEmpty() ? new CategoryItem() : list.get(0);
    }

    public void ensureDatabaseCopied() {

        // This runs from the constructor before any connection is held. It is also public and
        // repeats the same check if called again.
        if (!databaseExists()) {
            // Opening through the helper first creates the databases directory and an empty file.
            // Without it, the FileOutputStream in copyDatabase fails when the directory does not
            // exist yet. The helper's connection is closed again, so the copy that then overwrites
            // that empty file leaves no connection or journal on it.
            this.getReadableDatabase();
            this.close();

            try {
                copyDatabase();
            } catch (IOException e) {
                Log.d(tag, "Error copying database");
                // The IOException becomes an unchecked Error, so a failed copy makes the
                // constructor throw instead of returning a helper with no data.
                throw new Error("Error copying database");
            }
        }
    }

    public ArrayList<CategoryItem> searchGroups(String group, String query, int page) {

        ArrayList<CategoryItem> catList = new ArrayList<CategoryItem>();
        SQLiteDatabase db = this.getWritableDatabase();
        String field = "descricao";
        if (locale.equals("0")) {
            query = Normalizer.normalize(query, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
            field = "descricao_normalized";
        }

        // Only the description is searched here, with the same normalization and 15-row paging as
        // the other searches.
        String sql = "SELECT * FROM grupos WHERE " + field + " LIKE ? and locale = " + locale + " LIMIT 15 OFFSET " + page;

        Cursor cursor = db.rawQuery(sql, new String[]{"%" + query + "%"});
        if (cursor.moveToFirst()) {
            do {
                CategoryItem cat = ListRowMapper.fromCursor(cursor);
                catList.add(cat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return catList;
    }

    /**
     * Nothing is created here because the tables arrive with the asset copy. When the helper first
     * opens in ensureDatabaseCopied it makes an empty file, and the copy then overwrites that
     * file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    public ChapterSummary getGrouping(int categoria_id) {

        ChapterSummary ca = new ChapterSummary();
        SQLiteDatabase db = this.getReadableDatabase();
        // There is no locale condition here. If several rows share the categoria_id, only the
        // first one is mapped.
        Cursor cursor = db.query("agrupamentos", new String[]{"*"},
                "categoria_id=?", new String[]{String.valueOf(categoria_id)},
                null, null, null, null);

        if (cursor.moveToFirst()) {
            ca = ShortRowMapper.fromCursor(cursor);
        }

        cursor.close();
        db.close();

        return ca;

    }

    public CategoryItem getGroupByRange(String start, String end) {

        CategoryItem ca = new CategoryItem();
        SQLiteDatabase db = this.getWritableDatabase();
        // Both bounds must equal the group's catinic and catfim exactly. If no group matches, the
        // empty CategoryItem is returned.
        String sql = "SELECT * FROM grupos WHERE catinic = ? and " +
                "catfim = ? and locale = " + locale;
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(start), String.valueOf(end)});
        if (cursor.moveToFirst()) {
            ca = ListRowMapper.fromCursor(cursor);
        }
        cursor.close();
        db.close();
        return ca;
    }

    public void openDatabase() {
        String myPath = dbPath + "cid10_v5";
        // NO_LOCALIZED_COLLATORS skips the setup of Android's locale collator and metadata table,
        // so a file built outside Android opens as it is. Without a create flag, this fails if the
        // file is absent.
        this.database = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    // pega a lista de todos os capitulos cadastrados
    public ArrayList<Chapter> listChapters() {

        ArrayList<Chapter> chapterList = new ArrayList<Chapter>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Logs the path the helper actually opened, which should be dbPath plus "cid10_v5".
        Log.d(tag, db.getPath());
        Cursor cursor = db.query("capitulos", new String[]{"*"}, "locale=?",
                new String[]{locale}, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Chapter c = ChapterRepository.fromCursor(cursor);
                chapterList.add(c);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return chapterList;
    }

    // Pega uma subcategoria a partir do id
    public SubcategoryItem getSubcategory(int id) {

        SQLiteDatabase db = this.getReadableDatabase();
        SubcategoryItem subcat = new SubcategoryItem();
        // Same single-row pattern as getCategory: the id and locale are bound, and an empty
        // SubcategoryItem is returned when no row matches.
        Cursor cursor = db.query("subcategorias", new String[]{"*"}, "id=? and locale=?",
                new String[]{String.valueOf(id), locale}, null, null, null, null);

        if (cursor.moveToFirst()) {
            subcat = DetailRowMapper.fromCursor(cursor);
        }

        cursor.close();
        db.close();
        return subcat;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This delegates to the empty onCreate, so a version mismatch leaves the copied data
        // untouched.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws. Routing it to onUpgrade lets an older
        // version number open without error.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public synchronized void close() {
        // Releases the connection from openDatabase first, then lets the helper close its own. The
        // query methods also close the helper's connection after each call, and the helper reopens
        // it on the next request.
        if (this.database != null)
            this.database.close();
        super.close();
    }

    public CategoryItem getGroup(int group_id) {

        SQLiteDatabase db = this.getReadableDatabase();
        CategoryItem cat = new CategoryItem();
        Cursor cursor = db.query("grupos", new String[]{"*"}, "id=? and locale=?",
                new String[]{String.valueOf(group_id), locale}, null, null, null, null);

        if (cursor.moveToFirst()) {
            cat = ListRowMapper.fromCursor(cursor);
        }

        cursor.close();
        db.close();
        return cat;
    }

    // retorna o capitulo a partir do seu id
    public Chapter getChapter(int chapter_id) {

        SQLiteDatabase db = this.getReadableDatabase();
        Chapter cap = new Chapter();
        Cursor cursor = db.query("capitulos", new String[]{"*"}, "id=? and locale=?",
                new String[]{String.valueOf(chapter_id), locale}, null, null, null, null);

        if (cursor.moveToFirst()) {
            cap = ChapterRepository.fromCursor(cursor);
        }

        cursor.close();
        db.close();
        return cap;
    }

    // retorna o capitulo a partir do numero do capitulo convertido para inteiro
    public Chapter getChapterByNumber(int chapter_number) {

        SQLiteDatabase db = this.getReadableDatabase();
        Chapter cap = new Chapter();
        // The chapter number is bound as text and compared with numcap. If no chapter matches, an
        // empty Chapter is returned.
        Cursor cursor = db.query("capitulos", new String[]{"*"}, "numcap=? and locale=?",
                new String[]{String.valueOf(chapter_number), locale}, null, null, null, null);

        if (cursor.moveToFirst()) {
            cap = ChapterRepository.fromCursor(cursor);
        }

        cursor.close();
        db.close();
        return cap;
    }

    // pega todos os grupos daquele capitulo
    public ArrayList<CategoryItem> listGroupsByChapter(int chapter) {

        ArrayList<CategoryItem> list = new ArrayList<CategoryItem>();
        SQLiteDatabase db = this.getWritableDatabase();
        // The int is concatenated into the SQL inside quotes. There is no paging, so every group
        // of the chapter in the current language is returned.
        String sql = "SELECT * FROM grupos WHERE capitulo_id ='" + chapter + "' and locale = " + locale;
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                CategoryItem cat = ListRowMapper.fromCursor(cursor);
                list.add(cat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    // pega todas as subcategorias da categoria
    public ArrayList<SubcategoryItem> listSubcategoriesByCategory(int category) {

        ArrayList<SubcategoryItem> subcat = new ArrayList<SubcategoryItem>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Same pattern as listGroupsByChapter: all matching subcategories come back unpaged.
        String sql = "SELECT * FROM subcategorias WHERE categoria_id ='"
                + category + "' and locale = " + locale;
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                SubcategoryItem sub = DetailRowMapper.fromCursor(cursor);
                subcat.add(sub);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return subcat;
    }

    // Retorna a lista de categorias cadastradas
    public ArrayList<StandardItem> listCategories(int page) {

        ArrayList<StandardItem> categoryList = new ArrayList<StandardItem>();
        SQLiteDatabase db = this.getWritableDatabase();

        // page is again a row offset. Page 0 gives the first 15 categories in the current
        // language.
        String sql = "SELECT * FROM categorias where locale = " + locale + " LIMIT 15 OFFSET " + page;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                StandardItem cat = FullRowMapper
                        .fromCursor(cursor);
                categoryList.add(cat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return categoryList;
    }

    // pega todos os grupos cadastrados
    public ArrayList<CategoryItem> listGroups(int page) {

        ArrayList<CategoryItem> list = new ArrayList<CategoryItem>();
        SQLiteDatabase db = this.getWritableDatabase();
        // The same 15-row window applies to groups. An offset past the end gives an empty list.
        String sql = "SELECT * FROM grupos where locale = " + locale + " LIMIT 15 OFFSET " + page;
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                CategoryItem cat = ListRowMapper.fromCursor(cursor);
                list.add(cat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }
}
