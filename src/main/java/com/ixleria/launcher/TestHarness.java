/*
 * Declares an empty class with no members.
 */
package com.ixleria.launcher;

public class TestHarness {
}
