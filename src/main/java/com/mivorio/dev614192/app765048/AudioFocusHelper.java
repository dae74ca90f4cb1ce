/*
 * Wraps AudioManager for an AudioService in two forms: the request-object calls and the older
 * stream-type calls. The service picks between them by SDK level, and each form reports success
 * only on a granted result. As the focus listener, it writes the service's focusState and decides
 * from autoPlay whether to resume.
 */
package com.mivorio.dev614192.app765048;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks for and gives up audio focus for an AudioService, and pauses or resumes it as other apps
 * take and return the focus.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    public AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A lasting loss pauses as if the user did it, so autoPlay is cleared and a later gain
        // does not resume. A transient loss, ducking included, pauses with autoPlay set and leaves
        // focusState Focused, so the gain that follows resumes playback.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.focusState = AudioService.AudioFocus.Focused;
                // Only a pause that the focus loss caused is undone.
                if (service.autoPlay) {
                    service.playIfPaused(null);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                service.focusState = AudioService.AudioFocus.NoFocus;
                service.pause(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                service.pauseIfPlaying();
                break;
        }
    }
}
