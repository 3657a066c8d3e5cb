/*
 * Standard MBean interface whose one operation declares the checked TillException.
 */
package org.example.shop;

public interface TillMBean {
    void charge(int amount) throws TillException;
}
