package com.melrator.stream.Bus.Otto.Events;

/**
 * A message for the main screen to show in a snackbar.
 */
public class SnackbarEvent {
    private String message;

    public SnackbarEvent(String message) {
        this.message = message;
    }

    public String getMessage() { return this.message; }
}
