/*
 * Declares an empty bean type with no fields or methods.
 */
package com.brironia.mobile.android.radiationdetection.beans;

public class FlagInfo {
}
