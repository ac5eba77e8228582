package com.zalnozo.flashalert.ultis;

public class DataBase {
	/**
	 * An instance field, not static, so each DataBase holds its own copy and getInstance gives no
	 * shared instance.
	 */
	private DataBase data = null;

	private DataBase() {} 
	
	/**
	 * Returns the held instance, creating it on first call.
	 */
	DataBase getInstance() {
		if (data == null) {
			data = new DataBase();
		}
		return data;
	}
}
