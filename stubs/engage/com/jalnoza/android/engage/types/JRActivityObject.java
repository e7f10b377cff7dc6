/*
 * Stand-in for the outside sign-in SDK's social activity type; the stand-in publishes none.
 */
package com.jalnoza.android.engage.types;

public class JRActivityObject {
}
