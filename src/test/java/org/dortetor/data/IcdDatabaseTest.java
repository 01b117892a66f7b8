/*
 * Checks IcdDatabase queries against the app's data under Robolectric: code and description
 * searches in both languages, the favourites flag, paging offsets and lookup of a group by name.
 * open stores the language preference before each IcdDatabase is built. codes turns any result
 * list into strings that can be compared.
 */
package org.dortetor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dortetor.model.CategoryItem;
import org.dortetor.model.StandardItem;
import org.dortetor.model.SubcategoryItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IcdDatabaseTest {

    private IcdDatabase open(int language) {
        Context app = RuntimeEnvironment.getApplication();
        // The language is written before the IcdDatabase is built, so the new instance sees it. 0
        // is Portuguese and 1 English, going by the texts matched below.
        app.getSharedPreferences("org.dortetor", Context.MODE_PRIVATE).edit().putInt("language", language).commit();
        return new IcdDatabase(app);
    }

    private static List<String> codes(List<?> items) {
        List<String> codes = new ArrayList<String>();
        for (Object item : items) {
            // Subcategories and standard items give their code. Anything else must be a
            // CategoryItem and gives its range, such as A00-A09, or the cast throws.
            if (item instanceof SubcategoryItem) {
                codes.add(((SubcategoryItem) item).getCode());
            } else if (item instanceof StandardItem) {
                codes.add(((StandardItem) item).getCode());
            } else {
                codes.add(((CategoryItem) item).getStartCode() + "-" + ((CategoryItem) item).getEndCode());
            }
        }
        return codes;
    }

    // Basic search: one term matches the code without its dot, or the description
    @Test
    public void searchFindsCodeTypedWithDot() {
        IcdDatabase db = open(1);
        // The stored code has no dot (A001), yet A00.1 given as the search term still finds it.
        assertEquals(Arrays.asList("A001"), codes(db.searchSubcategories(null, "A00.1", 0, false)));
    }

    @Test
    public void portugueseSearchesIgnoreAccentsAndCase() {
        IcdDatabase db = open(0);
        assertEquals(Arrays.asList("A00"), codes(db.searchCategories(null, "CÓLERA", 0)));
        assertEquals(Arrays.asList("A00"), codes(db.searchCategories("A0", "cólera", 0)));
        assertEquals(Arrays.asList("A000", "A001", "A009"), codes(db.searchSubcategories(null, "Cólera", 0, false)));
        // The first argument narrows results by code prefix. A0 with cólera still gives A00, and
        // A00 with biótipo gives only A000 and A001, leaving out A009.
        assertEquals(Arrays.asList("A000", "A001"), codes(db.searchSubcategories("A00", "biótipo", 0, false)));
        assertEquals(Arrays.asList("A00-A09", "B90-B94", "B99-B99"),
                codes(db.searchGroups(null, "Doenças infecciosas", 0)));
    }

    @Test
    public void favouritesFilterSearchesAndIsCleared() {
        IcdDatabase db = open(1);
        // Updates match only the stored undotted code: A00.1 changes no rows and returns 0, while
        // A001 returns a positive count.
        assertEquals(0, db.setSubcategoryFavorite("A00.1", true));
        assertTrue(db.setSubcategoryFavorite("A001", true) > 0);
        assertEquals(Arrays.asList("A001"), codes(db.searchSubcategories(null, "cholera", 0, true)));
        assertEquals(Arrays.asList("A001"), codes(db.searchSubcategories("A00", "", 0, true)));
        // A database opened with language 0 still lists A001, so a favourite set in English is
        // seen in Portuguese too.
        assertEquals(Arrays.asList("A001"), codes(open(0).listSubcategories(0, true)));
        db.setSubcategoryFavorite("A001", false);
        assertEquals(0, db.searchSubcategories(null, "", 0, true).size());
    }

    // Offsets count rows of the current language, 15 to a page
    @Test
    public void pagingOffsetsCountRowsOfOneLanguage() {
        IcdDatabase db = open(1);
        // Offset 15 starts at A032, offset 30 still fills 15 rows and offset 45 gives none, so
        // English has 45 codes. Offset 15 of categories gives only C00, so there are 16. The a0
        // search has 36 matches, 6 of them past offset 30, and offset 1 on the A1 categories skips
        // A15.
        assertEquals("A032", db.listSubcategories(15, false).get(0).getCode());
        assertEquals(15, db.listSubcategories(30, false).size());
        assertEquals(0, db.listSubcategories(45, false).size());
        assertEquals(Arrays.asList("C00"), codes(db.listCategories(15)));
        assertEquals("A032", db.searchSubcategories(null, "a0", 15, false).get(0).getCode());
        assertEquals(6, db.searchSubcategories(null, "a0", 30, false).size());
        assertEquals(Arrays.asList("A16", "A17", "A18", "A19"), codes(db.searchCategories("A1", "", 1)));
    }

    @Test
    public void getGroupByNameMatchesNormalizedNameElseEmpty() {
        IcdDatabase db = open(1);
        assertEquals("A09", db.getGroupByName("intestinal infectious diseases").getEndCode());
        // A name that matches no group gives an object with a null start code, not null.
        assertNull(db.getGroupByName("A00 A09").getStartCode());
    }
}
