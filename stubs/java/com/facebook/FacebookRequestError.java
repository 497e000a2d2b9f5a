/*
 * Stand-in for the Facebook SDK (login and Graph); the sign-in service is not rebuilt. SHELL: to be written.
 */
package com.facebook;

public class FacebookRequestError {
    public String getErrorMessage() { return null; }
}
