/*
 * Marker event with no data; subscribers react to its type alone.
 */
package com.telmezo.lib.events;

public class UserSignInSuccessEvent {
}
