/*
 * Supplies the LogHandler, letting a per-thread context property override a shared static one.
 * getHandler checks the thread context first, then falls back to the static handler, which
 * createHandler builds lazily under a lock on CLASS; setHandler can install that static handler
 * only once.
 */
package com.hp.mw.common.util.logging;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.util.ClassUtils;

public abstract class LogHandlerFactory
{
    public static final String CLASS =
        LogHandlerFactory.class.getName();

    private static LogHandler s_handler = null;

    public static void setHandler(LogHandler handler)
    {
        if (handler == null)
        {
            throw new LocalizedIllegalArgumentException(CLASS, 1);
        }
        // Once a handler exists, whether installed here or created by getHandler, a second install
        // fails, so setHandler must run before the first getHandler that falls back to the static
        // handler.
        synchronized (CLASS)
        {
            if (s_handler != null)
            {
                throw new LocalizedIllegalStateException(CLASS, 2);
            }
            s_handler = handler;
        }
    }

    public static LogHandler getHandler()
    {
        LogHandler handler =
            (LogHandler) ThreadContextManager.getContextProperty("com.hp.mw.common.util.logging.handler", null);
        if (handler == null)
        {
            synchronized (CLASS)
            {
                if (s_handler == null)
                {
                    s_handler = createHandler();
                }
            }
            handler = s_handler;
        }
        return handler;
    }

    protected static LogHandler createHandler()
    {
        LogHandler handler;
        try
        {
            handler = (LogHandler)ClassUtils.loadClass(LogHandler.class, "com.hp.mwlabs.common.util.logging.LogHandlerImpl").newInstance();
        }
        catch (Throwable t)
        {
            // Any load or instantiation failure yields null; s_handler then stays null, so
            // getHandler returns null and tries again on its next call.
            handler = null;
        }
        return handler;
    }

}
