package com.app.downloadmanager.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Terms are kept sorted by text so binary search can find or place them. Each term holds the set
 * of objects whose indexed fields contain it.
 */
public class InvertedIndex {

	String TAG = InvertedIndex.class.getSimpleName();

	// Attributes
	private LinkedList<Term> index;
	private HashSet<String> exclusion;

	private int minLength = 2;
	private int maxLength = 45;
	/**
	 * Inside the brackets, ".-/" is the character range '.' to '/'. The hyphen itself comes from
	 * the escaped "\\-".
	 */
	private String splitRegex = "[.-/ :_\\-?&=(),%~'{}+#\\[\\]]+";
	private boolean numbersNotAllowed = true;

	/**
	 * Holds the terms matched by earlier searches, so successive searches narrow down until
	 * reset() is called.
	 */
	private InvertedIndex currentSearchIndex;

	public InvertedIndex() {
		this.index = new LinkedList<Term>();
	}

	/**
	 * Adds an existing Term object as is, with no merging. A term already present is left
	 * untouched.
	 */
	private void insert(Term t) {
		if (index.size() == 0) {
			index.add(t);
		} else {
			// Example: inserting "c" into [b, d] ends with middle at "d". "c" sorts before it, so
			// it goes to index 1, giving [b, c, d].
			int low = 0, high = index.size() - 1, middle = 0;
			while (low <= high) {
				middle = (low + high) / 2; // find the mid point
				if (t.term.compareTo(index.get(middle).term) > 0) {
					// move right next to the mid point
					low = middle + 1;
				} else if (t.term.compareTo(index.get(middle).term) == 0) {
					return;
				} else {
					// move left of the mid point
					high = middle - 1;
				}
			}
			// at last, check if new term is greater than or less than mid point
			// index
			Term tmid = index.get(middle);
			if (t.term.compareTo(tmid.term) < 0) {
				index.add(middle, t);
			} else {
				index.add(middle + 1, t);
			}
		}
	}

	private void insert(String term, Object o) {
		if (term != null) {
			if (index.size() == 0) {
				index.add(new Term(term, o));
			} else {
				int low = 0, high = index.size() - 1, middle = 0;
				while (low <= high) {
					middle = (low + high) / 2; // find the mid point
					if (term.compareTo(index.get(middle).term) > 0) {
						// move right next to the mid point
						low = middle + 1;
					} else if (term.compareTo(index.get(middle).term) == 0) {
						// The term already exists, so only the object is added. Its set ignores an
						// object that is already there.
						index.get(middle).addObject(o);
						return;
					} else {
						// move left of the mid point
						high = middle - 1;
					}
				}
				// at last, check if new term is greater than or less than mid
				// point index
				Term tmid = index.get(middle);
				if (term.compareTo(tmid.term) < 0) {
					index.add(middle, new Term(term, o));
				} else {
					index.add(middle + 1, new Term(term, o));
				}
			}
		}
	}

	private void sort() {
		Comparator<Term> c = new Comparator<Term>() {

			@Override
			public int compare(Term lhs, Term rhs) {
				return lhs.term.compareTo(rhs.term);
			}
		};
		Collections.sort(index, c);
	}

	/**
	 * Creates the exclusion set, it contains the list of common words that will
	 * not be used to search into.<br>
	 * The current list represents words used for web pages and file extensions.
	 */
	private void createExclusionSet() {
		exclusion = new HashSet<String>();
		exclusion.add("http");
		exclusion.add("html");
		exclusion.add("htm");
		exclusion.add("mp3");
		exclusion.add("mp4");
		exclusion.add("jpg");
		exclusion.add("jpeg");
	}

	public void add(Object obj, String[] attributes) throws SecurityException,
			NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException {
		Class objClass = obj.getClass();
		if (exclusion == null)
			createExclusionSet();
		String[] fieldContent = new String[attributes.length];
		for (int i = 0; i < attributes.length; i++) {
			// Superclasses are searched as well. The field must hold a String or the cast throws
			// ClassCastException.
			Field field = getField(attributes[i], obj);
			field.setAccessible(true);
			String content = (String) field.get(obj);
			// A null field is skipped and its fieldContent slot stays null.
			if (content == null) {
				continue;
			}
			fieldContent[i] = ((String) field.get(obj)).toLowerCase().trim();
			String[] words = fieldContent[i].split(splitRegex);
			for (String word : words) {
				if (numbersNotAllowed) {
					// Digits are removed but the rest of the word is kept, so "abc123" is indexed
					// as "abc".
					word = word.replaceAll("[0-9]+", "");
				}
				if (isValid(word)) {
					insert(word, obj);
				}
			}
		}
	}

	/**
	 * Validates a search term or anything that can be considered as a term
	 * depending on the root invertedIndex requirements.
	 * 
	 * @param value
	 *            - Any String expected as a term to search for.
	 */
	private boolean isValid(String value) {
		// With the defaults, "a" is rejected, "ok" is accepted, and words over 45 characters are
		// rejected.
		return !value.equals("") && value.length() >= minLength && value.length() <= maxLength && !exclusion.contains(value);
	}

	private Field getField(String name, Object obj) throws NoSuchFieldException {
		Class clazz = obj.getClass();
		while (clazz != null && !clazz.equals(Object.class)) {
			try {
				return clazz.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				clazz = clazz.getSuperclass();
			}
		}
		throw new NoSuchFieldException();
	}

	public List<Object> search(String query) {
		// The query is split with the same regex but not lowercased as a whole. A leading
		// separator yields an empty first word, and contains("") matches every term.
		String[] terms = query.split(splitRegex);
		if (!query.equals(""))
		{
			LinkedList<Term> currentSearchList;
			// The first search after construction or reset() scans the full index. Later searches
			// scan only terms matched before. Results are the union over all query words.
			if (currentSearchIndex == null) {
				currentSearchIndex = new InvertedIndex();
				currentSearchList = index;
			} else {
				currentSearchList = currentSearchIndex.index;
			}

			HashSet<Object> resultsSet = new HashSet<Object>();
			HashMap<Object, Integer> counts = new HashMap<Object, Integer>();
			for (Term t : currentSearchList)
			{
				for (String word : terms) {
					// Substring match, so "ap" finds "apple".
					if(t.term.equalsIgnoreCase(word) || t.term.contains(word.toLowerCase())) {
						resultsSet.addAll(t.objects);
						// On later searches t already comes from the narrowing index, so insert
						// returns without changing the list being iterated.
						currentSearchIndex.insert(t);
					}
				}
			}

			return new ArrayList<Object>(resultsSet);
		}
		// An empty query returns null rather than an empty list and leaves the narrowing state
		// unchanged.
		return null;
	}

	private String buildSearchRegex(String[] terms) {
		String regex = "";
		for (String term : terms) {
			regex += String.format("(?=%s)", term);
		}
		return regex;
	}

	public void reset() {
		currentSearchIndex = null;
	}

	public String toString() {
		String invIndex = "";
		for (Term t : index) {
			invIndex +=  t.toString();
		}
		return invIndex;
	}

	public int getMinLength() {
		return minLength;
	}

	/**
	 * Affects only later add() calls. Terms already indexed stay.
	 */
	public void setMinSize(int minSize) {
		this.minLength = minSize;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public String getSplitRegex() {
		return splitRegex;
	}

	/**
	 * Used by both add() and search(), so changing it after indexing splits queries differently
	 * from the stored terms.
	 */
	public void setSplitRegex(String splitRegex) {
		this.splitRegex = splitRegex;
	}

	public HashSet<String> getExclusion() {
		return exclusion;
	}

	public void setExclusion(HashSet<String> exclusion) {
		this.exclusion = exclusion;
	}

	public boolean getNumbersNotAllowed() {
		return numbersNotAllowed;
	}

	public void setNumbersNotAllowed(boolean removeNumbers) {
		this.numbersNotAllowed = removeNumbers;
	}

	public int size() {
		return index.size();
	}

	private class Term implements Comparable {
		String term;
		/**
		 * A HashSet, so the equals and hashCode of the indexed objects decide what counts as a
		 * duplicate.
		 */
		HashSet<Object> objects;

		public Term(String term, Object o) {
			this.term = term;
			objects = new HashSet<Object>();
			objects.add(o);
		}

		public void addObject(Object obj) {
			objects.add(obj);
		}

		@Override
		public String toString() {
			// The term is left-aligned in 17 characters, followed by the number of objects holding
			// it.
			return String.format("%-17s: %s\n", term, objects.size());
		}

		@Override
		public int compareTo(Object o) {
			return this.term.compareTo(((Term) o).term);
		}
	}
}
