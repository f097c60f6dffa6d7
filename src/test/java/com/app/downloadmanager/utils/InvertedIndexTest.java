/*
 * Checks InvertedIndex, which indexes objects by the text in named fields and returns the objects
 * whose terms match a query. add takes the object and the names of its fields to index, and search
 * returns the matches as a list. found collects one search into a set and calls reset before the
 * next query is made.
 */
package com.app.downloadmanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class InvertedIndexTest {

	/**
	 * Its field names are the ones passed to add; any of them may be null.
	 */
	static class Track {
		String name, title, artist, album;

		Track(String name, String title, String artist, String album) {
			this.name = name;
			this.title = title;
			this.artist = artist;
			this.album = album;
		}
	}

	@Test
	public void fieldsAfterAMissingOneAreIndexedAndTypedCapitalsMatchPartWords() throws Exception {
		InvertedIndex index = new InvertedIndex();
		Track untitled = new Track("track02.mp3", null, "The Beatles", "Abbey Road");
		Track other = new Track("pack.zip", null, null, null);
		// title is null in both tracks, so the fields listed after it must still be indexed for
		// the assertions below to pass.
		index.add(untitled, new String[] { "name", "title", "artist", "album" });
		index.add(other, new String[] { "name", "title", "artist", "album" });

		// Lowercase "abbey" matches "Abbey Road". Capitalised "Pac" matches the start of
		// "pack.zip". "mp3" finds nothing, even though it appears in a file name.
		assertEquals(Collections.singleton(untitled), found(index, "abbey"));
		assertEquals(Collections.singleton(other), found(index, "Pac"));
		assertTrue(found(index, "mp3").isEmpty()); // an excluded term
	}

	@Test
	public void aSearchListsTheMatchingObjectsEachOnce() throws Exception {
		InvertedIndex index = new InvertedIndex();
		// "holiday" matches two words of this name, yet the track may appear only once in the
		// results.
		Track both = new Track("holiday holidays.ogg", null, null, null);
		Track one = new Track("holidays.ogg", null, null, null);
		index.add(both, new String[] { "name" });
		index.add(one, new String[] { "name" });
		List<Object> found = index.search("holiday");
		// Two results that make up the set of both tracks prove no duplicates: the first track,
		// matched twice, is listed once.
		assertEquals(2, found.size());
		assertEquals(new HashSet<Object>(Arrays.asList(both, one)), new HashSet<Object>(found));
	}

	/** The objects a query matches. */
	private static Set<Object> found(InvertedIndex index, String query) {
		Set<Object> all = new HashSet<Object>(index.search(query));
		// Called after every search in found, so each query starts from the same index state.
		index.reset();
		return all;
	}
}
