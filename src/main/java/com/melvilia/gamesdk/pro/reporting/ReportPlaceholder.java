/*
 * Declares an empty public class with no fields or methods.
 */
package com.melvilia.gamesdk.pro.reporting;

public class ReportPlaceholder {
}
