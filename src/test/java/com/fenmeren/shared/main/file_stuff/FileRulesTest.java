package com.fenmeren.shared.main.file_stuff;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules the file browser rests on: paths, listing order, the local manager. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

    private static List<String> names(Items items) {
        List<String> names = new ArrayList<>();
        for (Item item : items) names.add(item.name);
        return names;
    }

    /** Path: outer slashes stripped, upLevel(n) counts the levels left, resolve follows "." and "..". */
    @Test
    public void pathRules() {
        assertEquals("a//b", Path.cleanPathname("//a//b/"));
        assertEquals("", Path.cleanPathname("///"));
        Path path = new Path("/a/b/c/");
        assertEquals(2, path.upLevel(2));
        assertEquals("/a/", path.toString());
        assertEquals(1, path.upLevel(3));
        assertTrue(path.isRoot());
        assertFalse(path.upLevel());
        assertEquals("/a/c/", Path.resolve("a/b", "./../c").toString());
        assertEquals("/x/", Path.resolve("a/b", "/x").toString());
        assertTrue(Path.resolve("a", "../..").isRoot());
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(new Path("a", "/b/").getLevels()));
    }

    /** Listings sort folders, then files, then untyped entries, each by name ignoring case. */
    @Test
    public void itemsSortFoldersFilesUntyped() {
        Items items = new Items(Arrays.asList(new Item(null, "odd", 0, 0), new Item(false, "b.lcf", 0, 0),
                new Item(true, "Zeta", 0, 0), new Item(false, "A.lcf", 0, 0), new Item(true, "alpha", 0, 0)));
        assertEquals(Arrays.asList("alpha", "Zeta", "A.lcf", "b.lcf", "odd"), names(items.sort()));
    }

    /** The local manager makes a folder once, lists it, and deletes it once. */
    @Test
    public void localManagerMakesAndDeletesFolders() throws Throwable {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Manager_Local local = new Manager_Local();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", local.getCurrentPath().toString());
        assertTrue(local.createFolder("sub").isPath());
        assertNull(local.createFolder("sub"));
        assertEquals(Arrays.asList("sub"), names(local.getItemListing()));
        assertTrue(local.deleteItem("sub"));
        assertFalse(local.deleteItem("sub"));
        assertEquals(Arrays.asList(), names(local.getItemListing()));
    }
}
