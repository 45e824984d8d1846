/*
 * Declares three alignment constants with no fields or methods.
 */
package app.report;

public enum Alignment {
  LEFT,
  RIGHT,
  CENTER
}
