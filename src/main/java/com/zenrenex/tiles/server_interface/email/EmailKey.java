/*
 * Defines the string constants used as field names in email request bodies. It also defines the
 * Type enum, whose integer index is kept in saved state and whose name is what toString returns.
 */
package com.zenrenex.tiles.server_interface.email;

import com.zenrenex.util.ValueConst;

public final class EmailKey extends ValueConst<String> {

	public static final EmailKey PUBLIC_SERVER_KEY = new EmailKey("public");
	public static final EmailKey USER_ID = new EmailKey("user_id");
	public static final EmailKey DENSITY = new EmailKey("density");
	public static final EmailKey DEST = new EmailKey("dest");

	public static final EmailKey NEW_USER = new EmailKey("new_user");

	public static final EmailKey PUB_KEY = new EmailKey("pub_key");
	public static final EmailKey ENCRYPTED_PRIV_KEY = new EmailKey("priv_key");

	public static final EmailKey TYPE = new EmailKey("type");

	public static final EmailKey CAPTCHA_ANSWER = new EmailKey("captcha_answer");

	protected EmailKey(String val) {
		super(val);
	}

	/**
	 * idx() gives 0 for REGISTER, 1 for RESET_PASSWORD and 255 for NOT_INITIALISED.
	 */
	public enum Type {
		//@formatter:off
		NOT_INITIALISED("not_initialised", 255),
		REGISTER("register", 0),
		RESET_PASSWORD("reset_password", 1);
		//@formatter:on

		private final String mName;
		private final int mType;

		private Type(String name, int type) {
			mName = name;
			mType = type;
		}

		@Override
		public String toString() {
			return mName;
		}

		public int idx() {
			return mType;
		}

		/**
		 * Only indices 0 and 1 map back to a type. The value 255, and any other index, throw
		 * IllegalArgumentException.
		 */
		public static Type fromIdx(int idx) {
			switch (idx) {
			case 0:
				return REGISTER;
			case 1:
				return RESET_PASSWORD;
			default:
				throw new IllegalArgumentException("Illegal type idx: " + idx);
			}
		}
	}
}
