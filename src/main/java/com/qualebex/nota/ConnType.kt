/*
 * The three connection kinds: none, cellular or Wi-Fi.
 */
package com.qualebex.nota

enum class ConnType {
	NONE,
	CELLULAR,
	WIFI
}
