/*
 * Stand-in for the result of a Firebase Auth sign-in (a sign-in service, not rebuilt here).
 */
package com.google.firebase.auth;

public class AuthResult {
}
