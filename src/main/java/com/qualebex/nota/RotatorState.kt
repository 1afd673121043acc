/*
 * States of the rotator; LOGGED_OUT makes MainActivity open the login screen.
 */
package com.qualebex.nota

enum class RotatorState {
	IDLE,
	LOGGED_OUT,
	LOGGING_IN,
	WAITING_TO_UPDATE,
	UPDATING,
	CLEANING,
	WAITING_TO_DOWNLOAD,
	DOWNLOADING,
}
