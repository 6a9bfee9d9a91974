// Stand-in for the Facebook SDK's LoginResult (com.facebook.login): a finished login; the granted
// token is the current AccessToken.
package com.facebook.login;

public class LoginResult {
    LoginResult() {
    }
}
