/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.selrerex.threeamkickout;

public abstract class SpareMarker {}
