/*
 * Checked exception, carrying only a message, thrown by the test Till MBean.
 */
package org.example.shop;

public class TillException extends Exception {
    public TillException(String message) {
        super(message);
    }
}
