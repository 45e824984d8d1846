/*
 * Declares six data type constants with no fields or methods.
 */
package app.report;

public enum DataType {
  ALPHANUMERIC,
  DECIMAL,
  INTEGER,
  DATE_TIME,
  DATE_ONLY,
  BOOLEAN
}
