/*
 * Result value that pairs a Code with optional detail text. ok is true only for Code.OK.
 */
package com.qualebex.nota

class Error(val code: Code, val details: String = "") {
	companion object {
		val OK = Error(Code.OK)
	}
	val ok get() = code == Code.OK

	/**
	 * For example, FILE_NOT_FOUND with "a.txt" gives "FILE_NOT_FOUND (a.txt)", and with empty
	 * details it gives just the code name.
	 */
	override fun toString() = if (details.isEmpty()) code.toString() else "%s (%s)".format(code.toString(), details)

	enum class Code {
		OK,
		FAILED_TO_QUERY_DATA,
		FAILED_TO_DOWNLOAD_FILE,
		PLAYER_ERROR,
		NOT_PLAYING,
		SQLITE3_ERROR,
		NO_DATA_ROWS,
		DATA_ENUM_ABORTED,
		FAILED_TO_PARSE_NUM,
		FAILED_TO_PARSE_ENUM,
		FAILED_TO_PARSE_JSON,
		BAD_DATA_FORMAT,
		FILE_NOT_FOUND,
		FILE_EXISTS,
		ACCESS_DENIED,
		FAILED_TO_CREATE_DIR,
		FAILED_TO_REMOVE_DIR,
		FAILED_TO_READ_DIR,
		FAILED_TO_GET_FILE_STATUS,
		FAILED_TO_REMOVE_FILE,
		FAILED_TO_SET_TIMER,
		FAILED_TO_GET_CONN_TYPE
	}
}
