package org.example.shop;

/**
 * A user's own MBean, outside com.hp, whose operation throws the user's own exception.
 */
public class Till implements TillMBean {
    public void charge(int amount) throws TillException {
        throw new TillException("bad input");
    }
}
