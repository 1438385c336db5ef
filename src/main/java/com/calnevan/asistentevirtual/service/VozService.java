package com.calnevan.asistentevirtual.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import com.calnevan.asistentevirtual.util.Log;

import java.util.Locale;

/**
 * Bound service that speaks the app's messages in Spanish with the system text-to-speech engine.
 */
public class VozService extends Service {

    protected static final String TAG = "VozService";

    private final IBinder mBinder = new RequestBinder();

    private TextToSpeech mTextToSpeech;

    public class RequestBinder extends Binder {
        public VozService getService() {
            return VozService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        // The language can only be set once the engine is ready.
        mTextToSpeech = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                int resultado = mTextToSpeech.setLanguage(new Locale("es", "PE"));
                Log.d(TAG, "setLanguage: " + resultado);
            } else {
                Log.e(TAG, "TextToSpeech init: " + status);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy()");
        mTextToSpeech.stop();
        mTextToSpeech.shutdown();
        super.onDestroy();
    }

    /**
     * Speaks the title, when there is one, and then the text. Both are queued after whatever is
     * being said.
     */
    public void speak(String title, String text) {
        if (title != null && !title.isEmpty()) {
            mTextToSpeech.speak(title, TextToSpeech.QUEUE_ADD, null, null);
        }
        mTextToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
    }
}
