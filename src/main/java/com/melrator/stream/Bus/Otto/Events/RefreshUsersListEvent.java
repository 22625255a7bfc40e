/*
 * Empty event class whose type alone distinguishes it on the bus.
 */
package com.melrator.stream.Bus.Otto.Events;

public class RefreshUsersListEvent {
    public RefreshUsersListEvent() {}
}
