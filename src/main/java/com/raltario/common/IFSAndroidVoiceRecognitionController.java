/*
 * Bridges the Android SpeechRecognizer to the native side. The startListening and stopListening
 * commands arrive through runCommand, and the recognizer's listener callbacks drive a three-state
 * machine, OFF to WAITING to RUNNING and back to OFF. Each state change, partial transcript and
 * final result is sent back as an event bundle through IFSNativeActivityImpl.invokeBundle. The
 * recognizer is created on the first start and reused until deinit destroys it, while
 * m_strLastResult keeps the latest partial text so a manual stop can still deliver it as a result.
 */
package com.raltario.common;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.raltario.common.Utils.IFSEventBundle;

import java.util.ArrayList;

public class IFSAndroidVoiceRecognitionController
        implements IFSIController, android.speech.RecognitionListener {
  static {
    IFSControllerManager.getInstance().addController(new IFSAndroidVoiceRecognitionController());
  }

  final String TAG = "IFSAndroidVoiceRecognitionController";
  final boolean DEBUG = true;
  /**
   * Latest combined partial transcript, cleared on each start and after a stop delivers it, so ""
   * means there is nothing to deliver.
   */
  private String m_strLastResult = "";

  /**
   * The ordinal of each value is sent as "status", so OFF is 0, WAITING is 1 and RUNNING is 2;
   * reordering the values changes what the receiver sees.
   */
  enum VoiceRecognitionState {
    VOICE_RECOGNITION_STATE_OFF,
    VOICE_RECOGNITION_STATE_WAITING,
    VOICE_RECOGNITION_STATE_RUNNING;
  }

  private SpeechRecognizer m_SpeechRecognizer = null;
  private VoiceRecognitionState m_eVoiceRecognitionState =
          VoiceRecognitionState.VOICE_RECOGNITION_STATE_OFF;

  /**
   * An event is sent only on a real change, so setting the current state again sends nothing and
   * its error code is lost; for example, an onError that arrives while already OFF reports
   * nothing.
   */
  private void updateControllerState(VoiceRecognitionState newState, int errorCode) {
    if (m_eVoiceRecognitionState != newState) {
      m_eVoiceRecognitionState = newState;
      NotifyControllerState(errorCode);
    }
  }

  public void NotifyControllerState(int errorCode) {
    Bundle l_BundleData = IFSEventBundle.BuildBundle(getName(), "state");
    l_BundleData.putInt("status", m_eVoiceRecognitionState.ordinal());
    l_BundleData.putInt("errorCode", errorCode);
    IFSNativeActivityImpl.invokeBundle(l_BundleData);
  }

  public void NotifyControllerResult(String res) {
    // "success" events carry final text, while NotifyControllerData below sends partial text as
    // "data" events.
    Bundle l_BundleData = IFSEventBundle.BuildBundle(getName(), "success");
    l_BundleData.putString("value", res);
    IFSNativeActivityImpl.invokeBundle(l_BundleData);
  }

  public void NotifyControllerData(String res) {
    Bundle l_BundleData = IFSEventBundle.BuildBundle(getName(), "data");
    l_BundleData.putString("value", res);
    IFSNativeActivityImpl.invokeBundle(l_BundleData);
  }

  @Override
  public String getName() {
    return "VoiceRecognitionController";
  }

  @Override
  public void onReadyForSpeech(Bundle params) {
    IFSLog.v(TAG, "onReadyForSpeech");
    // Moves from WAITING to RUNNING once the recognizer is ready for audio, which reports the
    // change with code 0.
    updateControllerState(VoiceRecognitionState.VOICE_RECOGNITION_STATE_RUNNING, 0);
  }

  @Override
  public void onBeginningOfSpeech() {
    IFSLog.v(TAG, "onBeginningOfSpeech");
  }

  @Override
  public void onRmsChanged(float rmsdB) {
  }

  @Override
  public void onBufferReceived(byte[] buffer) {
    IFSLog.v(TAG, "onBufferReceived " + buffer.length);
  }

  @Override
  public void onEndOfSpeech() {
    IFSLog.v(TAG, "onEndOfSpeech");
  }

  @Override
  public void onError(int error) {
    IFSLog.v(TAG, "onError " + error);
    // Recognizer errors are folded into codes 0 to 3: ERROR_NO_MATCH gives 0, ERROR_AUDIO gives 2,
    // client, network, server and timeout errors give 1, and permission, busy or any unlisted
    // error gives 3.
    int errorCode = 3;
    switch (error) {
      case SpeechRecognizer.ERROR_AUDIO:

        errorCode = 2;
        break;
      case SpeechRecognizer.ERROR_CLIENT:

        errorCode = 1;
        break;
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
        errorCode = 3;
        break;
      case SpeechRecognizer.ERROR_NETWORK:
        errorCode = 1;
        break;
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
        errorCode = 1;
        break;
      case SpeechRecognizer.ERROR_NO_MATCH:
        errorCode = 0;
        break;
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
        errorCode = 3;
        break;
      case SpeechRecognizer.ERROR_SERVER:
        errorCode = 1;
        break;
      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
        errorCode = 1;
        break;
      default:
        IFSLog.d(TAG, "recognizer other error");
    }
    // The state is set to OFF before cancel, so a later startListening is accepted.
    updateControllerState(VoiceRecognitionState.VOICE_RECOGNITION_STATE_OFF, errorCode);
    m_SpeechRecognizer.cancel();
  }

  @Override
  public void onResults(Bundle results) {
    // Each candidate is sent as its own success event, in the order the recognizer returns them,
    // and then the state returns to OFF with code 0.
    ArrayList<String> res = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    IFSLog.v(TAG, "Got results" + (res == null ? 0 : res.size()));
    if (res != null) {
      for (int i = 0; i < res.size(); i++) {
        IFSLog.v(TAG, "Got results" + res.get(i));
        NotifyControllerResult(res.get(i));
      }
    }
    updateControllerState(VoiceRecognitionState.VOICE_RECOGNITION_STATE_OFF, 0);
  }

  @Override
  public void onPartialResults(Bundle partialResults) {

    IFSLog.v(TAG, "onPartialResults begin ");

    ArrayList<String> results =
            partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    IFSLog.v(TAG, "onPartialResults 2");
    IFSLog.v(
            TAG,
            "onPartialResults "
                    + partialResults
                    + " results "
                    + ((results == null) ? results : results.size()));
    // An empty or missing list returns early, which leaves m_strLastResult holding the previous
    // partial text.
    if ((results == null) || (results.size() == 0)) {
      IFSLog.v(TAG, "onPartialResults no result ??");
      return;
    } else {
      IFSLog.v(TAG, "onPartialResults 1");
    }

    // The first entry is the stable text and an optional second entry is pending text; for
    // example, ["play", "news"] yields "play news".
    String stableText = results.get(0);
    IFSLog.v(TAG, "onPartialResults stableText " + stableText);
    IFSLog.v(TAG, "onPartialResults 2");
    String pendingText = null;
    if (results.size() > 1) {
      pendingText = results.get(1);
    }
    IFSLog.v(TAG, "onPartialResults pendingText " + pendingText);

    // Without a second entry the stable text alone is sent; this value is what stopListening
    // later delivers as the result.
    m_strLastResult = (pendingText == null) ? stableText : stableText + " " + pendingText;
    NotifyControllerData(m_strLastResult);
    IFSLog.v(TAG, "onPartialResults end ");
  }

  @Override
  public void onEvent(int eventType, Bundle params) {
    IFSLog.v(TAG, "onEvent");
  }

  @Override
  public void init(IFSNativeActivityImpl activity) {
    // init only releases any previous recognizer; a new one is created on the next startListening.
    if (DEBUG) IFSLog.v(TAG, "init ");
    // An existing recognizer is destroyed before the reference is dropped.
    deinit();
  }

  @Override
  public void deinit() {
    // Nulling the field after destroy makes the next startListening create a fresh recognizer.
    if (m_SpeechRecognizer != null) {
      m_SpeechRecognizer.destroy();
    }
    m_SpeechRecognizer = null;
  }

  @Override
  public boolean runCommand(Bundle data, Bundle retData) {

    String l_strCommand = data.getString("command");
    IFSLog.v(TAG, "command: " + l_strCommand + " state is " + m_eVoiceRecognitionState.name());
    if ("startListening".equals(l_strCommand)) {
      // Cleared first, so a stop in this session never delivers text left over from an earlier
      // one.
      m_strLastResult = "";
      if (m_SpeechRecognizer == null) {
        m_SpeechRecognizer =
                SpeechRecognizer.createSpeechRecognizer(IFSNativeActivityImpl.getInstance());
        m_SpeechRecognizer.setRecognitionListener(this);
      }
      // Only the OFF state accepts a start; in WAITING or RUNNING the method returns false and
      // sends no event.
      if (m_eVoiceRecognitionState == VoiceRecognitionState.VOICE_RECOGNITION_STATE_OFF) {
        Intent l_intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        l_intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        // Specify how many results you want to receive. The results will be sorted
        // where the first
        // result is the one with higher confidence.
        l_intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

        l_intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        if (!l_intent.hasExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE)) {
          IFSLog.d(
                  TAG,
                  "set extra calling package:" + IFSNativeActivityImpl.getInstance().getPackageName());
          l_intent.putExtra(
                  RecognizerIntent.EXTRA_CALLING_PACKAGE, IFSNativeActivityImpl.getInstance().getPackageName());
        }

        // Asks the recognizer to end input after 1000 ms of silence, using the extra's literal key
        // string.
        l_intent.putExtra(
                "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1000);

        // WAITING is set before startListening, so the later move to RUNNING in onReadyForSpeech
        // is a real change and gets reported.
        updateControllerState(VoiceRecognitionState.VOICE_RECOGNITION_STATE_WAITING, 0);
        m_SpeechRecognizer.startListening(l_intent);
        return true;
      } else {
        IFSLog.e(
                TAG,
                "Invalide State command: " + l_strCommand + " state is " + m_eVoiceRecognitionState.name());
        return false;
      }

    } else if ("stopListening".equals(l_strCommand)) {
      // A stop is accepted only from WAITING or RUNNING with a recognizer present; otherwise the
      // method returns false.
      if (!((m_eVoiceRecognitionState == VoiceRecognitionState.VOICE_RECOGNITION_STATE_RUNNING)
              || (m_eVoiceRecognitionState == VoiceRecognitionState.VOICE_RECOGNITION_STATE_WAITING))
              || (m_SpeechRecognizer == null)) {
        IFSLog.e(
                TAG,
                "Invalide State command: " + l_strCommand + " state is " + m_eVoiceRecognitionState.name());
        return false;
      }
      // The cancel itself is queued to run on the UI thread through IFSrunOnUiThread, while
      // runCommand returns true at once.
      IFSNativeActivityImpl.getInstance()
              .IFSrunOnUiThread(
                      "VOICE_RECOGNITION_STATE_OFF",
                      new IFSRunnable() {
                        @Override
                        public void IFSrun() {
                          IFSLog.v(TAG, "real stop listening");
                          // The state goes to OFF before cancel; any held partial text is then
                          // sent as a final success event and cleared, so stopping mid-sentence
                          // still yields a result.
                          updateControllerState(
                                  VoiceRecognitionState.VOICE_RECOGNITION_STATE_OFF, 0);
                          m_SpeechRecognizer.cancel();
                          if (!"".equals(m_strLastResult)) {
                            IFSLog.v(TAG, "Got results" + m_strLastResult);
                            NotifyControllerResult(m_strLastResult);
                            m_strLastResult = "";
                          }
                        }
                      });
      return true;
    } else {
      // Any other command, including a null one, is logged and rejected, because the literal is
      // the receiver of equals.
      IFSLog.e(TAG, "Invalide command: " + l_strCommand);
      return false;
    }
  }

  @Override
  public void setCustomData(String key, Object data) {
  }
}
