package com.hp.mw.common.util;

import javax.security.auth.Subject;

/**
 * The context an <code>Executable</code> runs in.
 */
public interface ExecutionContext {

    /**
     * @return the subject to run as, or <code>null</code>.
     */
    Subject getSubject();
}
