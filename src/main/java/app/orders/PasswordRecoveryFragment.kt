/*
 * Runs a password recovery screen with three panels in one layout: email, phone and code. Only one
 * panel is visible at a time, and the email panel is visible first. Each submit button reads its
 * fields and passes them to AccountRepository with a ResultCallback. The callback works on the UI
 * thread. For email and phone, success hides the keyboard, pops the fragment off the back stack
 * and notifies completionListener, and failure shows an alert dialog. For the code, the outcome is
 * written into errorText and the screen stays open. The three back buttons and a tap on the
 * backdrop all close the screen the same way.
 */
package app.orders

import app.data.AccountRepository
import app.data.RecoveryCompletionListener
import app.data.ResultCallback

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

class PasswordRecoveryFragment : Fragment() {

    /**
     * The view fields stay null until onCreateView calls the bind methods. Listeners reach them
     * through ?. so a field that is still null makes that step do nothing.
     */
    private var rootLayout: ConstraintLayout? = null
    private var emailPanel: ConstraintLayout? = null
    private var emailBackButton: ImageButton? = null
    private var showCodeButton: Button? = null
    private var showPhoneButton: Button? = null
    private var emailInput: EditText? = null
    private var emailConfirmInput: EditText? = null
    private var emailSubmitButton: Button? = null
    private var phonePanel: ConstraintLayout? = null
    private var phoneBackButton: ImageButton? = null
    private var phoneInput: EditText? = null
    private var phoneConfirmInput: EditText? = null
    private var phoneSubmitButton: Button? = null
    private var phoneSwitchButton: Button? = null
    private var codePanel: ConstraintLayout? = null
    private var codeBackButton: ImageButton? = null
    private var codeInput: EditText? = null
    private var codeSubmitButton: Button? = null
    private var codeSwitchButton: Button? = null
    private var errorText: TextView? = null
    /**
     * Set by the host. It is called only after a successful email or phone request, never after
     * code verification.
     */
    var completionListener: RecoveryCompletionListener? = null

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_password_recovery, parent, false)
        // The cast throws if the id is missing or names a view of another type.
        rootLayout = rootView.findViewById<View>(R.id.recovery_constraintlayout_begin) as ConstraintLayout
        // анимация градиента
        val gradient = rootLayout?.background as TransitionDrawable
        gradient.startTransition(400)
        // Tapping the backdrop hides the keyboard first, while rootView is still attached and its
        // window token is valid, and only then calls popBackStack.
        rootLayout?.setOnClickListener {
            // context!! assumes the fragment is still attached when the tap arrives.
            val inputManager = context!!
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(rootView.windowToken, 0)
            activity?.supportFragmentManager?.popBackStack()
        }
        // The email panel is bound first, yet its switch listeners read phonePanel and codePanel.
        // This works because lambdas read those fields when clicked, and by then the later bind
        // calls have filled them.
        bindEmailViews(rootView)
        bindPhoneViews(rootView)
        bindCodeViews(rootView)

        return rootView
    }

    private fun bindEmailViews(root: View) {
        emailPanel = root.findViewById<View>(R.id.recovery_email_constraintlayout) as ConstraintLayout
        emailBackButton = root.findViewById<View>(R.id.recovery_email_back_imagebutton) as ImageButton
        showCodeButton = root.findViewById<View>(R.id.recovery_show_code_button) as Button
        showPhoneButton = root.findViewById<View>(R.id.recovery_show_phone_button) as Button
        emailSubmitButton = root.findViewById<View>(R.id.recovery_email_submit_button) as Button
        emailInput = root.findViewById<View>(R.id.recovery_email_edittext) as EditText
        emailConfirmInput = root.findViewById<View>(R.id.recovery_email_confirm_edittext) as EditText
        // This makes the email panel the starting panel. The other two bind methods hide theirs.
        emailPanel?.visibility = View.VISIBLE

        emailBackButton?.setOnClickListener {
            val inputManager = context!!
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(root.windowToken, 0)
            activity?.supportFragmentManager?.popBackStack()
        }

        // Switching panels only changes visibility. Text already typed in a hidden panel stays
        // there.
        showCodeButton?.setOnClickListener {
            emailPanel?.visibility = View.GONE
            phonePanel?.visibility = View.GONE
            codePanel?.visibility = View.VISIBLE
        }

        showPhoneButton?.setOnClickListener {
            emailPanel?.visibility = View.GONE
            phonePanel?.visibility = View.VISIBLE
            codePanel?.visibility = View.GONE
        }

        emailSubmitButton?.setOnClickListener {

            // If emailInput were null, text would be null and toString() would yield the string
            // "null" instead of failing.
            val email = emailInput?.text.toString()
            val confirm = emailConfirmInput?.text.toString()

            // No check is made here that the two fields match or are non-empty. Both strings go to
            // requestEmailRecovery as typed.
            AccountRepository.requestEmailRecovery(email, confirm, object : ResultCallback {

                override fun onResult(success: Boolean, errorMessage: String?) {
                    // If the fragment has detached, activity is null and the result is dropped
                    // without any message.
                    // View and dialog work is posted to the main thread, whatever thread delivers
                    // the result.
                    activity?.runOnUiThread {
                        // Success is decided by errorMessage being null, not by the success flag.
                        // For example, success=false with a null message still closes the screen
                        // and calls completionListener.
                        if (errorMessage == null) {
                            val inputManager = context!!
                                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            inputManager.hideSoftInputFromWindow(root.windowToken, 0)
                            activity?.supportFragmentManager?.popBackStack()
                            // The listener is told only after popBackStack has been called, and only on
                            // success.
                            completionListener?.onComplete()
                        } else {
                            // Only a non-null message reaches this branch, so showErrorDialog gets
                            // a non-null String.
                            showErrorDialog(errorMessage)
                        }
                    }
                }
            })

        }
    }

    /**
     * Mirrors the email panel: same back behaviour, same submit flow, same success rule. The panel
     * starts hidden.
     */
    private fun bindPhoneViews(root: View) {
        phonePanel = root.findViewById<View>(R.id.recovery_phone_constraintlayout) as ConstraintLayout
        phoneBackButton = root.findViewById<View>(R.id.recovery_phone_back_imagebutton) as ImageButton
        phoneSwitchButton = root.findViewById<View>(R.id.recovery_show_email_button) as Button
        phoneSubmitButton = root.findViewById<View>(R.id.recovery_phone_submit_button) as Button
        phoneInput = root.findViewById<View>(R.id.recovery_phone_edittext) as EditText
        phoneConfirmInput = root.findViewById<View>(R.id.recovery_phone_confirm_edittext) as EditText
        phonePanel?.visibility = View.GONE

        phoneBackButton?.setOnClickListener {
            val inputManager = context!!
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(root.windowToken, 0)
            activity?.supportFragmentManager?.popBackStack()
        }

        // Returns to the email panel, which is the only panel reachable from here.
        phoneSwitchButton?.setOnClickListener {
            emailPanel?.visibility = View.VISIBLE
            phonePanel?.visibility = View.GONE
            codePanel?.visibility = View.GONE
        }

        phoneSubmitButton?.setOnClickListener {

            val phone = phoneInput?.text.toString()
            val confirm = phoneConfirmInput?.text.toString()

            // Phone and confirmation are passed unchecked, as in the email flow. The result is
            // handled the same way: a null errorMessage means success.
            AccountRepository.requestPhoneRecovery(phone, confirm, object : ResultCallback {

                override fun onResult(success: Boolean, errorMessage: String?) {
                    activity?.runOnUiThread {
                        // As in the email flow, a null message closes the screen regardless of
                        // success. A non-null message opens the error dialog.
                        if (errorMessage == null) {
                            val inputManager = context!!
                                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            inputManager.hideSoftInputFromWindow(root.windowToken, 0)
                            activity?.supportFragmentManager?.popBackStack()
                            completionListener?.onComplete()
                        } else {
                            showErrorDialog(errorMessage)
                        }
                    }
                }
            })
        }
    }

    /**
     * Binds the code panel. Unlike the other two panels, its results show inline in errorText,
     * never in a dialog, and never close the screen.
     */
    private fun bindCodeViews(root: View) {
        codePanel = root.findViewById<View>(R.id.recovery_code_constraintlayout) as ConstraintLayout
        codeBackButton = root.findViewById<View>(R.id.recovery_code_back_imagebutton) as ImageButton
        codeSwitchButton = root.findViewById<View>(R.id.recovery_show_email_button2) as Button
        codeInput = root.findViewById<View>(R.id.recovery_code_edittext) as EditText
        codeSubmitButton = root.findViewById<View>(R.id.recovery_code_submit_button) as Button
        errorText = root.findViewById<View>(R.id.recovery_code_error_textview) as TextView
        codePanel?.visibility = View.GONE
        // errorText stays hidden until the first verifyCode result arrives.
        errorText?.visibility = View.GONE

        codeBackButton?.setOnClickListener {
            val inputManager = context!!
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(root.windowToken, 0)
            activity?.supportFragmentManager?.popBackStack()
        }

        codeSwitchButton?.setOnClickListener {
            emailPanel?.visibility = View.VISIBLE
            phonePanel?.visibility = View.GONE
            codePanel?.visibility = View.GONE
        }

        codeSubmitButton?.setOnClickListener {

            val code = codeInput?.text.toString()

            // Only the typed code is sent. Nothing is checked locally, so an empty field is sent
            // as an empty string.
            AccountRepository.verifyCode(code, object : ResultCallback {

                override fun onResult(success: Boolean, errorMessage: String?) {
                    activity?.runOnUiThread {

                        // Here the success flag decides, unlike in the email and phone flows.
                        // errorMessage only picks the text. For example, success=false with a null
                        // message shows the fixed fallback text in red.
                        if (!success) {
                            if (errorMessage != null) {
                                errorText?.setTextColor(Color.RED)
                                errorText?.text = errorMessage
                                errorText?.visibility = View.VISIBLE
                            } else {
                                errorText?.setTextColor(Color.RED)
                                errorText?.text = "Некорректный ответ сервера"
                                errorText?.visibility = View.VISIBLE
                            }
                        } else {
                            // On success the same TextView shows a fixed confirmation in black.
                            // The screen stays open and completionListener is not called.
                            errorText?.setTextColor(Color.BLACK)
                            errorText?.text =  "На указанный электронный\n" +
                                    "адрес была отправлена ссылка\n" +
                                    "для восстановления пароля"
                            errorText?.visibility = View.VISIBLE
                        }
                    }
                }
            })
        }
    }

    /**
     * Callers reach this only inside activity?.runOnUiThread, so activity was non-null when the
     * work was posted. activity!! still throws if the fragment detaches before it runs.
     */
    private fun showErrorDialog(message: String) {

        val act = activity!!
        // The dialog can be dismissed by back or by tapping outside, and its single positive
        // button only dismisses it.
        AlertDialog.Builder(act)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton("Принять") { dialog, _ ->
                dialog.dismiss()
            }
            .create().apply {
                // The title is set on the built dialog, after create, before show.
                setTitle("Ошибка")
                show()
            }
    }

}
