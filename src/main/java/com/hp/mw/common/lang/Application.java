package com.hp.mw.common.lang;

/**
 * A command-line application; ArgumentProcessor names its class in the usage text.
 */
public interface Application {
}
