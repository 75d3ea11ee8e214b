/*
 * Turns string commands from a Bundle into actions on a hidden text view and the soft keyboard:
 * opening or closing the keyboard, editing its text, showing completions and reporting the
 * keyboard height. The hidden view holds the keyboard state, and most commands run only in a
 * matching state. A command that is refused returns false. init must run before runCommand because
 * every command uses the view and the input method manager it fetches.
 */
package com.raltario.common;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.raltario.common.IFSTextViewHidden.KeyboardState;

import java.util.ArrayList;
import java.util.List;

/**
 * A single instance is created and registered with the controller manager by the static block when
 * the class is first initialized.
 */
public class IFSKeyboardController implements IFSIController {
    private static final String TAG = "IFSKeyboardController";
    private static final boolean DEBUG = true;
    private static final String FIELD_KEY = "field";

    /**
     * The hidden text view from the activity layout; it carries the text, the cursor and the
     * keyboard state that gate the commands.
     */
    private IFSTextViewHidden m_view;
    private InputMethodManager m_inputMethodService;

    @Override
    public void init(IFSNativeActivityImpl activity) {
        m_inputMethodService = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // retrieve the keyboard view
        m_view = (IFSTextViewHidden) activity.findViewById(R.id.hiddentextview);
    }

    /**
     *
     * @param values will contain parameters to update the keyboard. The values expected are for now:
     *            - keyboardCommand // values can be ["done", "next", "search", "go"]
     *            - isHidden // if true, we don't show the entered characters (for passwords)
     */
    private void updateKeyboardStyle(Bundle values){
        // A missing key gives "done", and an unrecognised value also ends in IME_ACTION_DONE
        // through the final else.
        String keyborad_command = values.getString("keyboardCommand", "done");
        if("search".equals(keyborad_command))
        {
            m_view.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }
        else if("go".equals(keyborad_command))
        {
            m_view.setImeOptions(EditorInfo.IME_ACTION_GO);
        }
        else if("done".equals(keyborad_command))
        {
            m_view.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        else if("next".equals(keyborad_command))
        {
            m_view.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        else // default to done
        {
            m_view.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        // With isHidden set, the web password variation masks the typed characters; otherwise it
        // is plain web edit text.
        if (values.getBoolean("isHidden", false)){

            int actualValue = (InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);

            m_view.setInputType(actualValue);
        }
        else
        {
            int actualValue = (InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
            m_view.setInputType(actualValue);
        }
        // The view is re-enabled and made focusable on every open because the close command
        // disables it.
        m_view.setSelected(true);
        m_view.setEnabled(true);
        m_view.setFocusable(true);
        m_view.setShowSoftInputOnFocus(true);
        m_view.setSingleLine();
    }

    @Override
    public boolean runCommand(Bundle values, Bundle returnValue)
    {
        // The command is compared with constant-first equals, so a missing command falls through
        // to the final else rather than throwing.
        String command = values.getString("command");

        if (DEBUG) IFSLog.v(TAG, "command: " + command + " state " + m_view.getKeyboardState().toString());
        // update the internal state of the keyboard in case it was asynchronously closed
        boolean immediateNotice = values.getBoolean("immediateNotice", false);
        // immediateNotice is also passed on to setKeyboardState in the open and close branches.
        if (!immediateNotice) {
            m_view.updateKeyboardState(false);
        }

        if (DEBUG) IFSLog.v(TAG, " state updated " + m_view.getKeyboardState().toString());
        // Open is accepted in any state: it sets the text, shows and focuses the view, marks it
        // OPENING, applies the style, then asks the IME to show.
        if ("open".equals(command))
        {
            String value = values.getString("value", "");
            m_view.setText(value);
            m_view.setVisibility(View.VISIBLE);
            m_view.requestFocus();
            m_view.requestFocusFromTouch();
            m_view.setKeyboardState(KeyboardState.KBD_OPENING, immediateNotice);
            updateKeyboardStyle(values);
            m_inputMethodService.showSoftInput(m_view, 0);
            // The cursor defaults to the end of the text, so a value of "abc" with no cursor key
            // gives 3.
            m_view.setExpectedSelection(values.getInt("cursor", value.length()));

            return true;
        }
        else if ("close".equals(command) && m_view.getKeyboardState() != KeyboardState.KBD_CLOSED)
        {
            // Close runs only while the state is not CLOSED; a second close falls to the final
            // else and returns false.
            m_view.clearFocus();
            m_view.setSelected(false);
            m_view.setEnabled(false);
            m_view.setVisibility(View.GONE);
            // The validate flag is stored before the state becomes CLOSING.
            m_view.setSetValidate(values.getBoolean("bIsValidate", false));
            m_view.setKeyboardState(KeyboardState.KBD_CLOSING, immediateNotice);
            m_inputMethodService.hideSoftInputFromWindow(m_view.getWindowToken(), 0);
            return true;
        }
        else if ("appendString".equals(command) && m_view.getKeyboardState() == KeyboardState.KBD_OPEN)
        {
            // The value is inserted at the selection start, so text "ab" with the cursor at 1 and
            // value "X" becomes "aXb".
            String initialString = m_view.getText().toString();
            StringBuilder str = new StringBuilder(initialString);
            str.insert(m_view.getSelectionStart(), values.getString("value", ""));
            m_view.setText(str);
            return true;
        }
        else if ("clearString".equals(command) && m_view.getKeyboardState() == KeyboardState.KBD_OPEN)
        {
            StringBuilder str = new StringBuilder("");
            m_view.setText(str);
            return true;
        }
        else if ("completion".equals((command)) && m_view.getKeyboardState() == KeyboardState.KBD_OPEN) {
            // Completions come from the keys field0 to field9 and stop at the first missing or
            // empty one, so field0="a", field1="b" and no field2 give entries with ids 0 and 1.
            InputMethodManager imm = (InputMethodManager) IFSNativeActivityImpl.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            List<CompletionInfo> completions = new ArrayList<CompletionInfo>();
            int i = 0;
            String currentField = values.getString(FIELD_KEY+i, "");
            while (i < 10 && !"".equals(currentField)) {
                completions.add(new CompletionInfo(i, i, currentField));
                i++;
                currentField = values.getString(FIELD_KEY+i, "");
            }
            // With no fields, the array still has length 1 and is filled with the current text as
            // the only completion, using id 0.
            CompletionInfo[] result = new CompletionInfo[completions.size() > 0 ? completions.size() : 1];
            if (completions.size() == 0) {
                completions.add(new CompletionInfo(i, i, m_view.getText().toString()));
            }
            imm.displayCompletions(m_view, completions.toArray(result));
            return true;
        }
        // get the height of the keyboard if it's open.
        else if ("getKeyboardHeightPercent".equals(command))
        {
            // The percentage goes back to the caller under the key "iValue".
            int percentage = m_view.getKeyboardHeightPercent();
            returnValue.putInt("iValue", percentage);
            return true;
        }
        else
        {
            // Unknown commands and commands refused because of the keyboard state both end here.
            if (DEBUG) IFSLog.w(TAG, " cannot execute command " + command + " while keyboard is " + m_view.getKeyboardState().toString());
            return false;
        }
    }

    @Override
    public void setCustomData(String name, Object data) {
    }

    @Override
    public String getName() {
        return "KeyboardController";
    }
    @Override
    public void deinit() {
    }

    static {
        IFSControllerManager.getInstance().addController(new IFSKeyboardController());
    }
}
