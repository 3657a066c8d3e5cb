package com.hp.mwlabs.jmx.logging;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogLevel;

import mx4j.log.Logger;

/**
 * Adaptor for OpenJMX internal logging.
 * @.group private
 */
public class MX4JLogAdaptor extends Logger
{
    /**
     * All OpenJMX output goes to the single channel named "openjmx", whatever the priority.
     */
    private LogChannel m_channel = LogChannelFactory.getChannel("openjmx");

   /**
    *    Redefined from {@link mx4j.log.Logger}
    *    to use our logging facilites.
    *
    *    @param priority Priority of the logging
    *    @param message Object to be logged.
    *    @param t Throwable to be logged, may be null.
    */
   protected void log(int priority, Object message, Throwable t)
   {
      LogLevel level = convertToLogLevel(priority);
      m_channel.log(level, message, t);
   }


   /**
    * Maps OpenJMX priorities, which step by 10 from 0 (trace) to 50 (critical), onto our levels.
    */
   private LogLevel convertToLogLevel(int priority)
   {
      LogLevel value = null;

      switch (priority)
      {
              // this is trace
          case TRACE:
            value = LogConstants.LOG_LEVEL_FLOW;
            break;
              // debug
          case DEBUG:
            value = LogConstants.LOG_LEVEL_DEBUG;
            break;
              // this is info
          case INFO:
            value = LogConstants.LOG_LEVEL_INFO;
            break;
              // this is warnings
          case WARN:
            value = LogConstants.LOG_LEVEL_WARNING;
            break;
              // this is error
          case ERROR:
            value = LogConstants.LOG_LEVEL_ERROR;
            break;
              // this is critical problems
          case FATAL:
            value = LogConstants.LOG_LEVEL_CRITICAL;
            break;

          // Any other value, such as 15 or a negative number, logs at debug rather than at the
          // nearest level.
          default:
            value = LogConstants.LOG_LEVEL_DEBUG;
      }

      return value;
   }
}
