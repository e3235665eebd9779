package com.xway.app;

/**
 * Entries that the update server describes; each holds the data of its one file.
 */
public abstract class Catalog {
	/**
	 * The id is the server's id, used in the file/<id> URL and in the .part file name. trackId
	 * repeats item.trackId.
	 */
	public static class Entry {
		public final String id;
		public final String trackId;
		public final Media.Item item;

		public Entry(String id, String trackId, Media.Item item) {
			this.id = id;
			this.trackId = trackId;
			this.item = item;
		}
	}

	public static class Card extends Entry {
		public Card(String id, String trackId, Media.Item item) {
			super(id, trackId, item);
		}
	}
}
