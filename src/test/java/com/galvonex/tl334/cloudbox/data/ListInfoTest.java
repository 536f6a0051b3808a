/*
 * Checks ListInfo's natural order. Row 0 is the type-0 row built with the shorter constructor and
 * comes first. Folders (type 1) follow newest first, 7000 before 5000, then files (type 2) newest
 * first. same-a and same-b share mtime 3000 and were added in that order; Collections.sort is
 * stable, so they stay in that order whether the comparison ties them or orders them by name.
 */
package com.galvonex.tl334.cloudbox.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

public class ListInfoTest {

	private static ListInfo row(String name, int type, long mtime) {
		// Only name, type and mtime vary; every other field is fixed so it cannot affect the
		// order.
		return new ListInfo(name, "p", "/", name, 0, mtime, null, type, "", 0, 0, true, null, null, null, null);
	}

	@Test
	public void sortPutsFoldersBeforeFilesAndNewestFirstWithinEach() {
		ArrayList<ListInfo> rows = new ArrayList<ListInfo>();
		rows.add(row("old.txt", 2, 1000));
		rows.add(row("docs", 1, 5000));
		rows.add(row("new.txt", 2, 9000));
		rows.add(row("same-a.txt", 2, 3000));
		rows.add(row("same-b.txt", 2, 3000));
		rows.add(row("photos", 1, 7000));
		rows.add(new ListInfo(null, null, null, "empty", -1, -1, null, 0, " ", 0, 0, true, null));

		Collections.sort(rows);

		String[] expected = { "empty", "photos", "docs", "new.txt", "same-a.txt", "same-b.txt", "old.txt" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], rows.get(i).getFileName());
		}
	}
}
