package com.xway.app;

/**
 * One file of an update entry: its type, size in bytes, MD5 and relative path.
 */
public abstract class Media {
	public static class Item {
		public final String trackId;
		public final int type;
		public final long size;
		/**
		 * Lowercase hex MD5 in the form Bumper.fileHash gives. It is compared with equals, so the
		 * case must match.
		 */
		public final String hash;
		public final String path;

		public Item(String trackId, int type, long size, String hash, String path) {
			this.trackId = trackId;
			this.type = type;
			this.size = size;
			this.hash = hash;
			this.path = path;
		}
	}
}
