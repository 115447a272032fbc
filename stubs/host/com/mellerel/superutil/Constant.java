/*
 * Stand-in for the aggregator host's constants.
 */
package com.mellerel.superutil;

public class Constant {
    public static String tagWarn = "Mellerel";
}
