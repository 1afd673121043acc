/*
 * Lists the two HTTP request methods, GET and POST, as values.
 */
package com.qualebex.nota

enum class RequestMethod {
	HTTP_GET,
	HTTP_POST,
}
