/*
 * Runs push-to-talk speech recognition from remote key events and reports to a Listener. A
 * permission method checks RECORD_AUDIO. Once it is granted, either at once or later through
 * onRequestPermissionsResult, initSpeechRecognizer picks the first recognition service that
 * accepts a bind and creates a SpeechRecognizer and a free-form intent for it. After that, DPAD
 * center down starts listening when the listener reports the speech screen, and key up stops it.
 * The best match, errors and permission outcomes go back to the listener, and until initialisation
 * succeeds the key methods do nothing.
 */
package com.ralsadex.tv.tclchannel.ui.ideo;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public final class IdeoSpeechRecognizer {

    private static final String TAG = IdeoSpeechRecognizer.class.getSimpleName();

    /**
     * Callbacks from the recognizer. inSpeechScreen is polled on each key-down to decide whether
     * listening may start.
     */
    public interface Listener {
        void onResults(String result);

        void onError(int error);

        void onPermissionResult(int result);

        void onStartListening();

        void onStopListening();

        boolean inSpeechScreen();
    }

    private Listener listener;

    /**
     * Created only by initSpeechRecognizer, and only when a bindable recognition service exists;
     * otherwise it stays null.
     */
    private SpeechRecognizer speechRecognizer;

    /**
     * The free-form recognition intent reused by every startListening call. It is set in
     * initSpeechRecognizer after the recognizer is created.
     */
    private Intent recognizerIntent;

    /**
     * Request code sent with the RECORD_AUDIO request and matched in onRequestPermissionsResult to
     * pick out that answer.
     */
    private int PERMISSIONS_REQUEST_RECORD_AUDIO = 2870;

    public final Listener getListener() {
        return listener;
    }

    public IdeoSpeechRecognizer(Listener listener) {
        this.listener = listener;
    }

    public final void onDpadCenterKeyDwon() {
        // Starting needs both the speech screen and an initialised recognizer. If the recognizer
        // is null, nothing happens and no listener callback fires.
        if (listener.inSpeechScreen()) {
            if (speechRecognizer != null) {
                speechRecognizer.startListening(this.recognizerIntent);
                // Timber.tag sets a one-shot tag that the next log call consumes, so it is
                // repeated before each log line.
                Timber.tag(TAG);
                Timber.e("startListening");
                listener.onStartListening();
            }
        } else {
            Timber.tag(TAG);
            Timber.e("not in speech screen, ignore");
        }
    }

    /**
     * Stops without checking the speech screen, so a key-up still ends a session even after the
     * screen has changed.
     */
    public final void onDpadCenterKeyUp() {
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
            Timber.tag(TAG);
            Timber.e("stopListening");
            listener.onStopListening();
        }
    }

    /**
     * Releases the recognizer through SpeechRecognizer.destroy, if one was created.
     */
    public final void destory() {
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
    }

    /**
     * Returns the first recognition service that can be bound, as a flattened component name, or null.
     */
    public final String getAvailableVoiceRecognitionService(Activity activity) {
        List<ResolveInfo> resolveInfos = activity.getPackageManager().queryIntentServices(
                new Intent(RecognitionService.SERVICE_INTERFACE),
                0
        );
        // Tries services in the order PackageManager returns them and stops at the first one that
        // binds.
        for (ResolveInfo resolveInfo : resolveInfos) {
            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            // Builds the flattened "package/class" form, which is unflattened for the bind test
            // and is also the value returned to the caller.
            String name = serviceInfo.packageName + "/" + serviceInfo.name;
            // An empty connection is enough because the bind only tests reachability and is undone
            // straight away.
            ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            Intent intent = new Intent(RecognitionService.SERVICE_INTERFACE);
            ComponentName componentName = ComponentName.unflattenFromString(name);
            if (componentName == null) {
                continue;
            }
            intent.setComponent(componentName);
            int id = Context.BIND_AUTO_CREATE;
            try {
                // BIND_AUTO_CREATE lets the bind start the service. A true result counts as
                // available, and the binding is released before returning so no connection stays
                // open.
                boolean result = activity.bindService(intent, serviceConnection, id);
                if (result) {
                    activity.unbindService(serviceConnection);
                    return name;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        // Reached when no service is installed or when none accepted a bind.
        return null;
    }

    /**
     * Initializes the speech recognizer and its intent.
     *
     * @param activity current activity
     */
    public final void initSpeechRecognizer(Activity activity) {
        Timber.tag(TAG);
        Timber.e("initSpeechRecognizer");
        // With no bindable service the method returns early, leaving both the recognizer and its
        // intent unset.
        String name = getAvailableVoiceRecognitionService(activity);
        if (name == null) {
            return;
        } else {
            ComponentName componentName = ComponentName.unflattenFromString(name);
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity, componentName);
        }

        // 创建语音识别的Intent
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        // 设置语音模型为自由对话
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        // 设置语音识别器的监听器
        if (speechRecognizer != null) {
            // Recognition callbacks arrive here. Only errors and final results are forwarded to
            // the listener; the rest are logged or ignored.
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                    Timber.tag(TAG);
                    Timber.e("onReadyForSpeech");
                }

                @Override
                public void onBeginningOfSpeech() {
                    Timber.tag(TAG);
                    Timber.e("onBeginningOfSpeech");
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                }

                @Override
                public void onEndOfSpeech() {
                    Timber.tag(TAG);
                    Timber.e("onEndOfSpeech");
                }

                @Override
                public void onError(int error) {
                    Timber.tag(TAG);
                    Timber.e("onError: " + error);
                    // The raw SpeechRecognizer error code is forwarded unchanged.
                    listener.onError(error);
                }

                @Override
                public void onResults(Bundle results) {
                    // 获取识别结果
                    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    Timber.tag(TAG);
                    Timber.e("bestResult: " + matches);
                    float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);

                    // Only the first entry, the recognizer's top-ranked match, is reported. A
                    // missing result list sends nothing to the listener.
                    if (matches != null) {
                        String bestResult = matches.get(0);
                        Timber.tag(TAG);
                        Timber.e("bestResult: " + bestResult);
                        listener.onResults(bestResult);
                    }
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                    Timber.tag(TAG);
                    Timber.e("eventType: " + eventType);
                }
            });
        }
    }

    /**
     * Requests permission to record audio for a Fragment.
     */
    public final void requestFragmentRecordAudioPermission(Fragment fragment) {
        // 检查语音识别服务是否可用
        if (!SpeechRecognizer.isRecognitionAvailable(fragment.requireContext())) {
            // 设备不支持语音识别服务，可以展示一个提示或进行错误处理
            Timber.tag(TAG);
            // The availability check only logs. The permission check below runs whatever this
            // check finds.
            Timber.e("Voice recognition is not available on this device.");
        }
        // 检查是否已经有录音权限
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            // 请求录音权限
            fragment.requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSIONS_REQUEST_RECORD_AUDIO);
        } else {
            // 已经有录音权限，可以启动录音或进行其他相关操作
            initSpeechRecognizer(fragment.requireActivity());
            // 0 equals PackageManager.PERMISSION_GRANTED, so an existing grant reports the same
            // value as a fresh grant passed on by onRequestPermissionsResult.
            listener.onPermissionResult(0);
        }
    }

    /**
     * Follows the same flow as the Fragment variant but asks through ActivityCompat. The answer
     * then arrives in the activity's onRequestPermissionsResult, which has to pass it to this
     * class's onRequestPermissionsResult.
     */
    public final void requestRecordAudioPermission(Activity activity) {

        // 检查语音识别服务是否可用
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            // 设备不支持语音识别服务，可以展示一个提示或进行错误处理
            Timber.tag(TAG);
            Timber.e("Voice recognition is not available on this device.");
        }
        // 检查是否已经有录音权限
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            // 请求录音权限
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSIONS_REQUEST_RECORD_AUDIO);
        } else {
            // 已经有录音权限，可以启动录音或进行其他相关操作
            initSpeechRecognizer(activity);
            listener.onPermissionResult(0);
        }
    }

    /**
     * Handles the result of the permission request.
     */
    public final void onRequestPermissionsResult(
            int requestCode,
            Activity activity,
            String[] permissions,
            int[] grantResults) {
        Timber.tag(TAG);
        // Grant codes are copied into a list so the log shows them as readable values.
        ArrayList<Integer> grantList = new ArrayList<>(grantResults.length);
        for (int grantResult : grantResults) {
            grantList.add(grantResult);
        }
        Timber.i("onRequestPermissionsResult： " + requestCode + ", " + grantList);
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO) {
            // An empty result array, as when the request is interrupted, is ignored. Only the
            // first entry is read, since a single permission was requested.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 权限已授予，可以启动录音或进行其他相关操作
                    initSpeechRecognizer(activity);
                    // Initialisation runs before the listener hears of the grant, so the
                    // recognizer already exists when the listener reacts.
                    listener.onPermissionResult(grantResults[0]);
                } else {
                    // 权限被拒绝，可以展示提示或进行错误处理
                    listener.onPermissionResult(grantResults[0]);
                }
            }
        }
    }

}
