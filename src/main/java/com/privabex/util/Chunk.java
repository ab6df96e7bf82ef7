package com.privabex.util;

import java.util.AbstractList;
import java.util.List;

/**
 * Read-only view of a list cut into consecutive pieces of chunkSize; the last piece may be
 * shorter. Each piece is a subList view, so the source list must not change while in use.
 */
public class Chunk<T> extends AbstractList<List<T>> {
	private final List<T> list;
	private final int chunkSize;

	public Chunk(List<T> list, int chunkSize) {
		if (chunkSize <= 0) {
			throw new IllegalArgumentException("chunkSize must be positive: " + chunkSize);
		}
		this.list = list;
		this.chunkSize = chunkSize;
	}

	/**
	 * Declared here with List<T>, not inherited, so callers using the raw type still get a List.
	 */
	@Override
	public List<T> get(int index) {
		if (index < 0 || index >= size()) {
			throw new IndexOutOfBoundsException("index " + index + ", size " + size());
		}
		int start = index * chunkSize;
		return list.subList(start, Math.min(start + chunkSize, list.size()));
	}

	/**
	 * Number of pieces, rounded up: 70 items in pieces of 35 give 2, 71 give 3.
	 */
	@Override
	public int size() {
		return (list.size() + chunkSize - 1) / chunkSize;
	}
}
