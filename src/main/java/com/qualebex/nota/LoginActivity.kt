/*
 * Runs a single screen that handles both sign-in and registration, with the mode chosen by the
 * "register" boolean extra on the launching intent. A submit first runs local checks through
 * validate and showError. If they pass, showProgress locks the form and animates the button while
 * Client.login runs. handleLogin then either closes the screen or maps the reply's reason onto a
 * local Error and shows it. While resumed, the instance is stored on App.instance. A static flag
 * lets a finished registration screen also close the login screen beneath it.
 */
package com.qualebex.nota

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Timer
import java.util.TimerTask

class LoginActivity : TrackedActivity() {
    companion object {
        /**
         * Lives in the companion, so it is shared by every instance in the process. The
         * registering instance sets it and the next instance to resume reads it.
         */
        private var justRegistered = false
    }

    /**
     * False while a request is in flight, so back presses are ignored until handleLogin runs.
     */
    private var backButtonEnabled = true

    /**
     * Holds the timer driving the button's dot animation so that hideProgress or handleLogin can
     * cancel it.
     */
    private var progressTimer: Timer? = null

    /**
     * Puts all three fields back to the normal background and hides the message, clearing any
     * earlier error marking.
     */
    private fun resetCreds() {
        findViewById<EditText>(R.id.emailEditText).setBackgroundResource(R.drawable.ic_login_edit_shape)
        findViewById<EditText>(R.id.passwordEditText).setBackgroundResource(R.drawable.ic_login_edit_shape)
        findViewById<EditText>(R.id.password2EditText).setBackgroundResource(R.drawable.ic_login_edit_shape)

        val errorTextView = findViewById<TextView>(R.id.errorTextView)
        errorTextView.visibility = View.INVISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        resetCreds()
        findViewById<TextView>(R.id.errorTextView).visibility = View.INVISIBLE

        // In register mode the confirmation field is shown and the link to registration is hidden,
        // since this screen already is the registration screen.
        if (register) {
            findViewById<EditText>(R.id.password2EditText).visibility = View.VISIBLE
            findViewById<Button>(R.id.submitButton).setText(R.string.login_register_button)
            findViewById<LinearLayout>(R.id.registerLayout).visibility = View.GONE
        } else {
            findViewById<EditText>(R.id.password2EditText).visibility = View.GONE
            findViewById<Button>(R.id.submitButton).setText(R.string.login_login_button)
            findViewById<LinearLayout>(R.id.registerLayout).visibility = View.VISIBLE
        }

        // Any edit in any of the three fields clears the error marking at once.
        val editTextWatcher = object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                resetCreds()
            }
            override fun afterTextChanged(s: Editable?) {}
        }
        findViewById<EditText>(R.id.emailEditText).addTextChangedListener(editTextWatcher)
        findViewById<EditText>(R.id.passwordEditText).addTextChangedListener(editTextWatcher)
        findViewById<EditText>(R.id.password2EditText).addTextChangedListener(editTextWatcher)
    }

    override fun onResume() {
        super.onResume()

        // The flag is read before it is cleared. A login screen resumed under a just-finished
        // registration screen therefore closes too, and any later resume starts with the flag
        // false.
        if (justRegistered) {
            finish()
        }
        justRegistered = false

        // Set only while resumed and cleared in onPause, so App.instance points at this screen
        // only while it is in the foreground.
        App.instance?.loginActivity = this
    }

    override fun onPause() {
        super.onPause()
        App.instance?.loginActivity = null
    }

    /**
     * Read from the intent on each use; defaults to false, meaning login mode.
     */
    private val register get() = intent.getBooleanExtra("register", false)

    fun onRegisterLinkClick(view: View) {
        // Opens a second instance of this same activity in register mode on top of the current
        // one.
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("register", true)
        startActivity(intent)
    }

    /**
     * Checks run in order and the first failure is returned. For example, an empty email gives
     * NO_EMAIL even if the password is also empty. The confirmation check applies only in register
     * mode and compares the two fields' text exactly.
     */
    private fun validate(): Error {
        if (findViewById<EditText>(R.id.emailEditText).text.length == 0) {
            return Error.NO_EMAIL
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(findViewById<EditText>(R.id.emailEditText).text).matches()) {
            return Error.BAD_EMAIL
        }

        if (findViewById<EditText>(R.id.passwordEditText).text.length == 0) {
            return Error.NO_PASSWORD
        }

        if (register) {
            if (findViewById<EditText>(R.id.passwordEditText).text.toString() != findViewById<EditText>(R.id.password2EditText).text.toString()) {
                return Error.PASSWORDS_DO_NOT_MATCH
            }
        }

        return Error.OK
    }

    /**
     * Clears everything first so that only the fields tied to this error are marked. OK ends with
     * the message hidden again.
     */
    private fun showError(err: Error) {
        resetCreds()

        findViewById<TextView>(R.id.errorTextView).visibility = View.VISIBLE
        when (err) {
            Error.OK -> {
                findViewById<TextView>(R.id.errorTextView).visibility = View.INVISIBLE
            }
            Error.NO_EMAIL -> {
                findViewById<EditText>(R.id.emailEditText).setBackgroundResource(R.drawable.ic_login_edit_error_shape)
                findViewById<TextView>(R.id.errorTextView).setText(R.string.login_no_email)
            }
            Error.BAD_EMAIL -> {
                findViewById<EditText>(R.id.emailEditText).setBackgroundResource(R.drawable.ic_login_edit_error_shape)
                findViewById<TextView>(R.id.errorTextView).setText(R.string.login_bad_email)
            }
            Error.NO_PASSWORD -> {
                findViewById<EditText>(R.id.passwordEditText).setBackgroundResource(R.drawable.ic_login_edit_error_shape)
                findViewById<TextView>(R.id.errorTextView).setText(R.string.login_no_password)
            }
            Error.PASSWORDS_DO_NOT_MATCH -> {
                findViewById<EditText>(R.id.passwordEditText).setBackgroundResource(R.drawable.ic_login_edit_error_shape)
                findViewById<EditText>(R.id.password2EditText).setBackgroundResource(R.drawable.ic_login_edit_error_shape)
                findViewById<TextView>(R.id.errorTextView).setText(R.string.login_passwords_do_not_match)
            }
            Error.WRONG_EMAIL_OR_PASSWORD -> {
                findViewById<TextView>(R.id.errorTextView).setText(R.string.login_wrong_email_or_password)
            }
            Error.ALREADY_REGISTERED -> {
                findViewById<TextView>(R.id.errorTextView).setText(R.string.login_already_registered)
            }
            Error.INTERNAL_SERVER_ERROR -> {
                findViewById<TextView>(R.id.errorTextView).setText(R.string.login_internal_server_error)
            }
        }
    }

    private fun showProgress() {
        findViewById<EditText>(R.id.emailEditText).isEnabled = false
        findViewById<EditText>(R.id.passwordEditText).isEnabled = false
        findViewById<EditText>(R.id.password2EditText).isEnabled = false
        findViewById<Button>(R.id.submitButton).isEnabled = false
        findViewById<TextView>(R.id.registerTextView).isEnabled = false

        findViewById<Button>(R.id.submitButton).setBackgroundResource(R.drawable.ic_login_submit_button_progress_shape)

        // TimerTask runs off the main thread, so the text change is posted with runOnUiThread.
        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // Cycles through three frames. Any other text, such as the original label,
                    // jumps to the first frame.
                    findViewById<Button>(R.id.submitButton).text = when (findViewById<Button>(R.id.submitButton).text) {
                        "●○○" -> "○●○"
                        "○●○" -> "○○●"
                        else -> "●○○"
                    }
                }
            }
        }
        // Starts at once and repeats every 333 ms, about one full three-frame cycle per second.
        timer.schedule(task, 0, 333)
        progressTimer = timer
    }

    private fun hideProgress() {
        // Stops further frames. The label is then reset below so no dot frame stays on the button.
        progressTimer?.cancel()

        findViewById<Button>(R.id.submitButton).setBackgroundResource(R.drawable.ic_login_submit_button_shape)

        findViewById<EditText>(R.id.emailEditText).isEnabled = true
        findViewById<EditText>(R.id.passwordEditText).isEnabled = true
        findViewById<EditText>(R.id.password2EditText).isEnabled = true
        findViewById<Button>(R.id.submitButton).isEnabled = true
        // The link is re-enabled only in login mode; in register mode its layout is gone anyway.
        findViewById<TextView>(R.id.registerTextView).isEnabled = !register
        findViewById<Button>(R.id.submitButton).setText(
            if (register) {
                R.string.login_register_button
            } else {
                R.string.login_login_button
            }
        )
    }

    override fun onBackPressed() {
        if (backButtonEnabled) super.onBackPressed()
    }

    /**
     * Validation must pass before anything is locked. On failure the error is shown and the form
     * stays editable with no request sent.
     */
    fun onSubmitButtonClick(view: View) {
        val err = validate()

        showError(err)
        if (err != Error.OK) return

        showProgress()
        backButtonEnabled = false

        Client.login(findViewById<EditText>(R.id.emailEditText).text.toString(), findViewById<EditText>(R.id.passwordEditText).text.toString(), register)
    }

    /**
     * Fully qualified because the nested enum Error below shadows the package-level Error inside
     * this class.
     */
    fun handleLogin(err: com.qualebex.nota.Error) {
        backButtonEnabled = true
        if (err.ok) {
            if (register) {
                // Raised so the login screen underneath finishes itself when it resumes.
                justRegistered = true
            }
            // On success the screen closes without hideProgress, on the animation's last frame.
            progressTimer?.cancel()
            finish()
            return
        }

        hideProgress()

        // Keeps the text after the last ": " separator. For example, "login: wrong email or
        // password" yields "wrong email or password". A reply with no separator is matched whole.
        val internalReason = err.details.split(": ").lastOrNull() ?: ""
        // Only these three exact phrases are recognised; any other reason becomes
        // INTERNAL_SERVER_ERROR.
        val myErr = when (internalReason) {
            "wrong email or password" -> Error.WRONG_EMAIL_OR_PASSWORD
            "user already registered" -> Error.ALREADY_REGISTERED
            "failed to parse email" -> Error.BAD_EMAIL
            else -> Error.INTERNAL_SERVER_ERROR
        }

        showError(myErr)
    }

    /**
     * The first five values come from local validation. The last three come only from mapping a
     * server reply, and BAD_EMAIL can come from either side.
     */
    enum class Error {
        OK,
        NO_EMAIL,
        BAD_EMAIL,
        NO_PASSWORD,
        PASSWORDS_DO_NOT_MATCH,

        WRONG_EMAIL_OR_PASSWORD,
        ALREADY_REGISTERED,
        INTERNAL_SERVER_ERROR,
    }
}
