/*
 * Fieldless event class; only its type carries meaning to subscribers.
 */
package com.melrator.stream.Bus.Otto.Events;

public class LoginClickedEvent {
    public LoginClickedEvent() {}
}
