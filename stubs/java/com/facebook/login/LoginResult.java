/*
 * Stand-in for the Facebook SDK's login result; the sign-in service is not rebuilt. The project
 * reads nothing from it: the login's token is the current one.
 */
package com.facebook.login;

public class LoginResult {

    LoginResult() {
    }
}
