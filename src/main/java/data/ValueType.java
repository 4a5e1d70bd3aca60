/*
 * Lists the five types a DataKey value can be written and read back as.
 */
package data;

/**
 * The type a DataKey's value is saved and read back as.
 */
public enum ValueType {
    STRING, LONG, INT, BOOLEAN, DOUBLE
}
