/*
 * A hidden EditText that owns the soft keyboard for a native layer and reports keyboard and text
 * events to it as KeyboardController bundles through IFSNativeActivityImpl.invokeBundle. Layout
 * and global-layout callbacks call updateKeyboardState, which compares the window's visible frame
 * with the real display height to infer whether the keyboard is up and how tall it is. It then
 * advances the KeyboardState machine and sends opened, closed or heightChanged events. While the
 * state is OPEN, text and selection changes go out as text and cursor events. On Amazon Fire
 * devices nothing is measured, and state changes rely on setKeyboardState with an immediate
 * notice.
 */
package com.raltario.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.raltario.common.Utils.IFSEventBundle;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class  IFSTextViewHidden extends EditText implements TextView.OnEditorActionListener, View.OnLayoutChangeListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnFocusChangeListener
{
	private static final String TAG = "IFSTextViewHiddenKeyboard";
	/**
	 * Set when the IME action key is pressed; reported as bValidatePressed in the next closed
	 * event and then cleared.
	 */
	private boolean mEditorAction = false;
	public enum KeyboardState {KBD_OPEN,KBD_CLOSED,KBD_OPENING,KBD_CLOSING};
	/**
	 * OPENING and CLOSING mark a requested change: a layout measurement that contradicts it is
	 * ignored, and a forced update turns it into OPEN or CLOSED.
	 */
	private KeyboardState m_eKeyboardState = KeyboardState.KBD_CLOSED;
	boolean m_bIsAmazon = false;
	boolean m_bIsAOSPBox = false;
	/**
	 * Cursor position restored when the keyboard opens; 0 means nothing is restored.
	 */
	private int m_iCursorExpectedPosition = 0;
	/**
	 * Last measured keyboard height in pixels, 0 when closed; this is the basis of
	 * getKeyboardHeightPercent.
	 */
	private int mKeyboardHeight;					// Contains the Keyboard Height
	private int mDisplayHeight;						// Contains the Display Height

	public IFSTextViewHidden(Context context)
	{
		super(context);
		init();
	}

	public IFSTextViewHidden(Context context, AttributeSet set)
	{
		super(context, set);
		init();
	}

	public IFSTextViewHidden(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		{
			InputMethodManager imm = (InputMethodManager) IFSNativeActivityImpl.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (hasFocus)
			{
				IFSLog.d(TAG, "got focus");
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			}
			else
			{
				IFSLog.d(TAG, "lost focus");
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // The no-extract flag keeps the IME from showing its full-screen editing UI, so the hidden
        // field never appears that way.
        outAttrs.imeOptions = getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI;

        outAttrs.inputType = this.getInputType();
        return conn;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    void init()
    {
        setInputType(InputType.TYPE_CLASS_TEXT);

		m_eKeyboardState = KeyboardState.KBD_CLOSED;
		setOnEditorActionListener(this);

		addOnLayoutChangeListener(this);
		m_ViewTreeObserver = getViewTreeObserver();
		m_ViewTreeObserver.addOnGlobalLayoutListener(this);

		DisplayMetrics realMetrics = new DisplayMetrics();
		// Real metrics include the system bars, giving the full physical display height that
		// keyboard measurement is compared against.
		IFSNativeActivityImpl.getInstance().getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
		setOnFocusChangeListener(this);
		mDisplayHeight = realMetrics.heightPixels;

		m_bIsAOSPBox = false;

		// Check if Fire TV
		if ((IFSNativeActivityImpl.getInstance().isAmazonFireOrAmazonFire2()))
		{
			m_bIsAmazon = true;
		}
		else
		{
			m_bIsAmazon = false;
		}
    }

	void setKeyboardState(KeyboardState state, boolean sendImmediateNotice)
	{
		// Without an immediate notice, the new state waits for the next layout-driven measurement;
		// with it, a forced update resolves and reports the state at once.
		m_eKeyboardState = state;
		if (sendImmediateNotice)
		{
			IFSLog.d(TAG, "setKeyboardState with immediate notice");
			updateKeyboardState(sendImmediateNotice);
		}
	}

	KeyboardState getKeyboardState()
	{
		return m_eKeyboardState;
	}

	public void setExpectedSelection(int iPos)
	{
		// Remembered so the cursor can be put back when the keyboard reopens; setSelection throws
		// if iPos is outside the current text.
		setSelection(iPos);
		m_iCursorExpectedPosition = iPos;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(super.onKeyDown(keyCode, event))
			return true;

		return false;

	}

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(super.onKeyUp(keyCode, event))
			return true;

		return false;

	}

	public void updateKeyboardState(boolean bForceEvent)
	{
		// Nothing is measured or sent before the root layout exists.
		if (IFSNativeActivityImpl.getInstance().m_RootLayout == null)
			return;

		boolean bSendEvent = false;
		boolean bOpenEvent = false;
		boolean bHeightChangedEvent = false;
		int iPreviousKeyboardHeight = 0;
		if (!m_bIsAmazon)
		{
			IFSLog.d(TAG, "updateKeyboardState in :" + m_eKeyboardState.toString());
			int resourceId;
			int navigationBarHeight;
			int statusBarHeight;
			int textEntryHeight;
			int contentViewBottom, bottomSize;

			navigationBarHeight = 0;
			if (IFSNativeActivityImpl.getInstance().hasNavigationBar())
			{
				resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");

				if (resourceId > 0)
				{
					navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
				}
			}

			Rect rectgle = new Rect();
			// The visible frame is the window area not covered by the status bar, navigation bar
			// or keyboard; its top equals the status bar height.
			IFSNativeActivityImpl.getInstance().m_RootLayout.getWindowVisibleDisplayFrame(rectgle);

			// Android status bar height
			statusBarHeight = rectgle.top;

			// Visible height left by the keyboard, navbar and statusbar
			textEntryHeight = rectgle.height();
			DisplayMetrics realMetrics = new DisplayMetrics();
			IFSNativeActivityImpl.getInstance().getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
			mDisplayHeight = realMetrics.heightPixels;

			// no keyboard case at all.. should be full height
			if (textEntryHeight == mDisplayHeight)
			{
				bottomSize = 0;
				mKeyboardHeight = bottomSize;
				bOpenEvent = false;
				bHeightChangedEvent = true;
			}
			// keyboardless nav case at all, NavBar
			else if (textEntryHeight == mDisplayHeight - statusBarHeight - 0)
			{
				bottomSize = 0;
				mKeyboardHeight = bottomSize;
				bOpenEvent = false;
				bHeightChangedEvent = true;
			}
                /* Devices with virtual navbar should always be full height when keyboard hidden. */
			else if (textEntryHeight == mDisplayHeight - statusBarHeight - navigationBarHeight)
			{
				bottomSize = 0;
				mKeyboardHeight = bottomSize;
				bHeightChangedEvent = true;
				bOpenEvent = false;
			}
			else
			{
				// Otherwise the keyboard counts as open, and its height is whatever is missing
				// below the visible frame. Continuing the example, a visible height of 900 gives
				// 1704 - 900 = 804 px, and the height is updated only when it differs from the
				// last one.
				contentViewBottom = mDisplayHeight - (statusBarHeight + navigationBarHeight);
				bottomSize = contentViewBottom - (textEntryHeight + 0);

				iPreviousKeyboardHeight = -mKeyboardHeight;
				bOpenEvent = true;
				if (bottomSize != mKeyboardHeight)
				{
					mKeyboardHeight = bottomSize;
					bHeightChangedEvent = true;
				}
			}
		}
		else
		{
			// Amazon devices skip measurement and always take the forced path.
			bForceEvent = true;
			bOpenEvent = true;
			bHeightChangedEvent = true;
		}

		if (bForceEvent)
		{
			// A forced update completes OPENING or CLOSING, and on other devices it re-reports a
			// settled OPEN or CLOSED. On Amazon, a settled state sends no state event, which
			// leaves only heightChanged.
			if (m_eKeyboardState == KeyboardState.KBD_OPENING || (m_eKeyboardState == KeyboardState.KBD_OPEN && !m_bIsAmazon))
			{
				m_eKeyboardState = KeyboardState.KBD_OPEN;
				bSendEvent = true;
				bOpenEvent = true;
			}
			else if (m_eKeyboardState == KeyboardState.KBD_CLOSING || (m_eKeyboardState == KeyboardState.KBD_CLOSED && !m_bIsAmazon))
			{
				m_eKeyboardState = KeyboardState.KBD_CLOSED;
				bSendEvent = true;
				bOpenEvent = false;
			}
			else
				bSendEvent = !m_bIsAmazon;
		}
		else
		{
			if (bOpenEvent)
			{
				// A measurement moves only a settled state, so a CLOSING request is not undone by
				// a layout that still shows the keyboard.
				if (m_eKeyboardState != KeyboardState.KBD_OPEN && m_eKeyboardState != KeyboardState.KBD_CLOSING)
				{
					m_eKeyboardState = KeyboardState.KBD_OPEN;
					bSendEvent = true;
				}
			}
			else
			{
				if (m_eKeyboardState != KeyboardState.KBD_CLOSED && m_eKeyboardState != KeyboardState.KBD_OPENING)
				{
					m_eKeyboardState = KeyboardState.KBD_CLOSED;
					bSendEvent = true;
				}
			}
		}

		if (bSendEvent)
		{
			if (bOpenEvent)
			{
				Bundle bundle = IFSEventBundle.BuildBundle("KeyboardController", "opened");
				bundle.putInt("iSizePercent",getKeyboardHeightPercent());
				IFSNativeActivityImpl.invokeBundle(bundle);
				// Restores the cursor remembered before the keyboard closed.
				if (m_iCursorExpectedPosition > 0)
					setSelection(m_iCursorExpectedPosition);
			}
			else
			{
				// Closing also hides this view and forgets the cursor, so the next opening starts
				// without a restore.
				clearFocus();
				setSelected(false);
				setVisibility(View.GONE);
				m_iCursorExpectedPosition = 0;
				IFSLog.d(TAG, "iPreviousKeyboardHeight " + iPreviousKeyboardHeight);
				Bundle bundle = IFSEventBundle.BuildBundle("KeyboardController", "closed");
				if(mEditorAction)
					bundle.putBoolean("bValidatePressed", true);
				else
					bundle.putBoolean("bValidatePressed", false);
				IFSNativeActivityImpl.invokeBundle(bundle);
				mEditorAction = false;
			}
		}
		else if(bHeightChangedEvent)
		{
			// Sent when no state event went out: after each closed-looking measurement, an open
			// one with a new height, or an Amazon forced update.
			Bundle bundle = IFSEventBundle.BuildBundle("KeyboardController", "heightChanged");
			bundle.putInt("iSizePercent",getKeyboardHeightPercent());
			IFSNativeActivityImpl.invokeBundle(bundle);
		}
		IFSLog.d(TAG, "updateKeyboardState out : " + m_eKeyboardState.toString());
	}
	
	void setSetValidate(boolean flag)
	{
		mEditorAction = flag;
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd)
	{
		// A measurement runs first when the state is not OPEN, so a selection change that arrives
		// as the keyboard appears can still be reported.
		if (m_eKeyboardState != KeyboardState.KBD_OPEN)
			updateKeyboardState(false);
		if (m_eKeyboardState == KeyboardState.KBD_OPEN)
		{
			m_iCursorExpectedPosition = selStart;
			IFSLog.d(TAG, "onSelectionChanged " + selStart + " " + selEnd);
			Bundle bundle = IFSEventBundle.BuildBundle("KeyboardController", "cursor");
			bundle.putInt("value", selStart);
			IFSNativeActivityImpl.invokeBundle(bundle);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after)
	{
		if (m_eKeyboardState != KeyboardState.KBD_OPEN)
			updateKeyboardState(false);
		if (m_eKeyboardState == KeyboardState.KBD_OPEN)
		{
			// A trailing newline asks the native side to close the keyboard instead of sending the
			// text.
			if (text.length() > 0 && text.toString().endsWith("\n"))
			{
				IFSEventBundle.callSimpleBundle("KeyboardController", "close");
			}
			else
			{
				IFSLog.d(TAG, "onTextChanged " + text + " " + start + " " + before + " " + after);
				Bundle bundle = IFSEventBundle.BuildBundle("KeyboardController", "text");
				bundle.putString("value", text.toString());
				// The cursor follows the inserted text: typing one character at position 3 gives
				// start 3, after 1 and cursor 4.
				bundle.putInt("cursor", start + after);
				IFSNativeActivityImpl.invokeBundle(bundle);
			}
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		IFSLog.d(TAG, "onEditorAction ");
		InputMethodManager imm = (InputMethodManager) IFSNativeActivityImpl.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		m_iCursorExpectedPosition = getSelectionStart();

		mEditorAction = true;

		// Amazon devices cannot detect the keyboard closing through layout, so the close is forced
		// here; elsewhere, the layout change that follows the hide reports it.
		if ((m_bIsAmazon) || m_bIsAOSPBox)
		{
			setKeyboardState(KeyboardState.KBD_CLOSING, true);
		}

		// Returning true consumes the action, so the default editor handling does not run.
		return true;
	}
	
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas)
	{
		IFSLog.d(TAG, "real onLayoutChange !!!");
		updateKeyboardState(false);
	}

    protected ViewTreeObserver m_ViewTreeObserver;
	@Override
	public void onGlobalLayout()
	{
		updateKeyboardState(false);
	}
	/**
	 *
	 * @return How far up the keyboard covers the screen, starting from the
	 * bottom. 0 implies the keyboard isn't there at all.
	 */
	public int getKeyboardHeightPercent() {
		// Integer percent of the real display height, rounded down: 804 px of 1920 gives 41.
		return (mKeyboardHeight * 100) / mDisplayHeight;
	}

}
