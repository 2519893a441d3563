/*
 * Declares an empty final class with no fields or methods.
 */
package com.ralrinex.app;

public final class Discovery$2$$ExternalSyntheticBackportWithForwarding0 {}
