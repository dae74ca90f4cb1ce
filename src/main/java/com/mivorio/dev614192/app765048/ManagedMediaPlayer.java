/*
 * Follows the player's state in a private State field. It is set after each overridden MediaPlayer
 * call returns, and inside wrappers around the prepared, completion and error listeners.
 * canPerform reads that field. A call that throws leaves the state unchanged, because the
 * assignment comes after super.
 */
package com.mivorio.dev614192.app765048;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A MediaPlayer that follows its own state, so a caller can ask whether an operation is allowed
 * before making it.
 */
public class ManagedMediaPlayer extends MediaPlayer {

    public enum Operation { SEEK_TO }

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR, END }

    private State state = State.IDLE;

    public boolean canPerform(Operation operation) {
        switch (operation) {
            case SEEK_TO:
                // A player that is still IDLE, INITIALIZED or PREPARING, or is in ERROR or END,
                // reports false.
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.COMPLETED;
        }
        // Reached by any Operation that the switch does not list.
        return false;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        state = State.INITIALIZED;
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        super.setDataSource(fd, offset, length);
        state = State.INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        // PREPARED is reached only through the wrapped listener. If no OnPreparedListener is set
        // through this class, the state stays PREPARING after preparation ends.
        state = State.PREPARING;
    }

    @Override
    public void start() {
        super.start();
        state = State.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        state = State.PAUSED;
    }

    @Override
    public void reset() {
        super.reset();
        state = State.IDLE;
    }

    @Override
    public void release() {
        super.release();
        state = State.END;
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        // PREPARED is recorded before the caller's listener runs, so canPerform(SEEK_TO) is
        // already true inside it. The listener must be non-null, since the wrapper always calls
        // it.
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = State.PREPARED;
                listener.onPrepared(mp);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.COMPLETED;
                listener.onCompletion(mp);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // ERROR is recorded before delegating, and the caller's return value is passed
                // back unchanged.
                state = State.ERROR;
                return listener.onError(mp, what, extra);
            }
        });
    }
}
