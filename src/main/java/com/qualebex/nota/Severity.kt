/*
 * Four severity levels, ordered from DEBUG up to ERROR by declaration.
 */
package com.qualebex.nota

enum class Severity {
	DEBUG,
	INFO,
	WARNING,
	ERROR,
}
