/*
 * Stand-in for the Facebook SDK (login and Graph); the sign-in service is not rebuilt. SHELL: to be written.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) { super(message); }
}
