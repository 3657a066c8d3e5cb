/*
 * Gives a log channel its shared state and turns every convenience logging call into one of two
 * subclass hooks: logImpl for messages and flowImpl for entry and exit tracing. Each public
 * logging overload first tests the message level against the channel's own level through
 * LogLevel.isEnabled. Only when that test passes does it forward a fixed fifteen-slot argument
 * list, whose first value counts how many of the ten Object slots were filled. The channel also
 * keeps its own named table of writers, which may only take writers its handler reports, guarded
 * against duplicates under a lock. Building values and messages, writing output and finding
 * loggers are left to subclasses.
 */
package com.hp.mw.common.util.logging;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * Subclasses must supply getValues(Map), the three-argument getMessage, both abstract log methods,
 * logImpl, flowImpl and both getLogger forms. Every other method here is built on those or on the
 * fields below.
 */
public abstract class AbstractLogChannel
   implements MutableLogChannel, LogChannel {

   /**
    * The fully qualified name of this class. It is the first argument of every LogException raised
    * here, so the numbered codes 1 to 3 are read against this class.
    */
   public static final String CLASS = AbstractLogChannel.class.getName();
   /**
    * Source of writers for addWriter: a name is only accepted if this handler reports it through
    * hasWriter, and the object stored is the one the handler's getWriter returns.
    */
   private MutableLogHandler m_handler;
   /**
    * Kept and returned as given; no logic in this class reads it when deciding levels or writers.
    */
   private MutableLogChannel m_parent;
   private String m_name;
   /**
    * The threshold every logging call is tested against, read fresh on each call. setLevel refuses
    * null, so a channel whose level goes through this class's setter always has one.
    */
   private LogLevel m_level;
   /**
    * Maps each writer name to the LogWriter taken from the handler. Single Hashtable calls are
    * synchronized, but addWriter and removeWriter also lock the table themselves to make their
    * check-then-change steps atomic.
    */
   private Hashtable m_writers;

   /**
    * Runs the public setters rather than assigning fields directly, so the null check in setLevel
    * applies here too. A null level throws LocalizedIllegalArgumentException and no channel is
    * built. Handler, parent and name are not checked and may be null. The writer table always
    * starts empty.
    */
   public AbstractLogChannel(MutableLogHandler handler, MutableLogChannel parent, String name, LogLevel level) {

      setHandler(handler);
      setParent(parent);
      setName(name);
      setLevel(level);
      m_writers = new Hashtable();
   }

   /**
    * Replacing the handler leaves writers already added untouched; they stay in the table even if
    * the new handler does not report their names.
    */
   public void setHandler(MutableLogHandler handler) {

      m_handler = handler;
   }

   public MutableLogHandler getHandler() {

      return m_handler;
   }

   public void setParent(MutableLogChannel parent) {

      m_parent = parent;
   }

   public MutableLogChannel getParent() {

      return m_parent;
   }

   public void setName(String name) {

      m_name = name;
   }

   public String getName() {

      return m_name;
   }

   /**
    * Rejects null with LocalizedIllegalArgumentException numbered 2 and the argument name "level".
    * A new level affects the very next logging call, since every overload reads m_level at call
    * time.
    */
   public void setLevel(LogLevel level) {

      if (level == null) {

         throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS, 2, "level");

      } else {

         m_level = level;
      }
   }

   public LogLevel getLevel() {

      return m_level;
   }

   /**
    * Resolves the string by trying it as a level name, then as a code, then as a mask, stopping at
    * the first lookup that returns a level. If all three return null, setLevel(null) throws, so an
    * unrecognised string fails and the previous level stays in force.
    */
   public void setLevelName(String str) {

      LogLevel level = LogLevel.getByName(str);

      if (level == null) {

         // Reached only when the name lookup found nothing, so a string that matches both a name
         // and a code is read as a name.
         level = LogLevel.getByCode(str);

         if (level == null) {

            // Last resort; its result goes to setLevel unchecked, and setLevel is where a null
            // from all three lookups is turned into an exception.
            level = LogLevel.getByMask(str);
         }
      }

      setLevel(level);
   }

   /**
    * Dereferences m_level directly; it depends on setLevel having kept the field non-null.
    */
   public String getLevelName() {

      return m_level.getName();
   }

   /**
    * The same test the public overloads perform inline, available to subclasses for checking a
    * level themselves.
    */
   protected boolean meetsThreshold(LogLevel level) {

      return LogLevel.isEnabled(level, m_level);
   }

   /**
    * Returns the live table, not a copy, so entries put through it bypass the null, handler and
    * duplicate checks in addWriter.
    */
   protected Hashtable getWriters() {

      return m_writers;
   }

   public abstract LogValues getValues(Map values);

   /**
    * Passes a null map, so what an empty value set looks like is decided entirely by the
    * subclass's getValues(Map).
    */
   public LogValues getValues() {

      return getValues(null);
   }

   public abstract LogMessage getMessage(LogLevel level, String id, LogValues values);

   /**
    * Passes null values; the three-argument form decides how a message without values is built.
    */
   public LogMessage getMessage(LogLevel level, String id) {

      return getMessage(level, id, null);
   }

   /**
    * Supplies the literal id "$DEFAULT$" when the caller gives none; what that id means is up to
    * the three-argument form.
    */
   public LogMessage getMessage(LogLevel level) {

      return getMessage(level, "$DEFAULT$");
   }

   public abstract void log(LogMessage message);

   public abstract void log(LogLevel level, String source, LogValues values);

   /**
    * Supplies the source "$DEFAULT$". No threshold test happens here; that is left to the abstract
    * log(level, source, values).
    */
   public void log(LogLevel level, LogValues values) {

      log(level, "$DEFAULT$", values);
   }

   /**
    * The threshold check comes first, so for a disabled level the key is never converted and
    * logImpl is never reached. The int key becomes its decimal string, for example 1042 becomes
    * "1042", so int and String keys reach logImpl in the same form. argc 10 marks all ten slots as
    * supplied, and the throwable slot is null.
    */
   public void log(LogLevel level, String source, int key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(10, level, source, Integer.toString(key), null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
      }
   }

   /**
    * String-key twin of the overload above; the key is passed exactly as given, null included.
    */
   public void log(LogLevel level, String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(10, level, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
      }
   }

   /**
    * Nine-argument form: argc is 9 and the tenth slot is padded with null. A caller passing null
    * as its ninth argument and one passing nine arguments differ only in argc. Example: log(level,
    * src, 7, a, b, c, d, e, f, g, h, i) reaches logImpl as argc 9, key "7", slots a to i, then
    * null.
    */
   public void log(LogLevel level, String source, int key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(9, level, source, Integer.toString(key), null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, null);
      }
   }

   public void log(LogLevel level, String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(9, level, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, null);
      }
   }

   public void log(LogLevel level, String source, int key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(8, level, source, Integer.toString(key), null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, null, null);
      }
   }

   public void log(LogLevel level, String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(8, level, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, null, null);
      }
   }

   public void log(LogLevel level, String source, int key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(7, level, source, Integer.toString(key), null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, null, null, null);
      }
   }

   public void log(LogLevel level, String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(7, level, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, null, null, null);
      }
   }

   public void log(LogLevel level, String source, int key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(6, level, source, Integer.toString(key), null, arg1, arg2, arg3, arg4, arg5, arg6, null, null, null, null);
      }
   }

   public void log(LogLevel level, String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(6, level, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, null, null, null, null);
      }
   }

   /**
    * Each step down in arity lowers argc by one and adds one trailing null; the supplied arguments
    * always fill the leading slots in order.
    */
   public void log(LogLevel level, String source, int key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(5, level, source, Integer.toString(key), null, arg1, arg2, arg3, arg4, arg5, null, null, null, null, null);
      }
   }

   public void log(LogLevel level, String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(5, level, source, key, null, arg1, arg2, arg3, arg4, arg5, null, null, null, null, null);
      }
   }

   public void log(LogLevel level, String source, int key, Object arg1, Object arg2, Object arg3, Object arg4) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(4, level, source, Integer.toString(key), null, arg1, arg2, arg3, arg4, null, null, null, null, null, null);
      }
   }

   public void log(LogLevel level, String source, String key, Object arg1, Object arg2, Object arg3, Object arg4) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(4, level, source, key, null, arg1, arg2, arg3, arg4, null, null, null, null, null, null);
      }
   }

   public void log(LogLevel level, String source, int key, Object arg1, Object arg2, Object arg3) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(3, level, source, Integer.toString(key), null, arg1, arg2, arg3, null, null, null, null, null, null, null);
      }
   }

   public void log(LogLevel level, String source, String key, Object arg1, Object arg2, Object arg3) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(3, level, source, key, null, arg1, arg2, arg3, null, null, null, null, null, null, null);
      }
   }

   public void log(LogLevel level, String source, int key, Object arg1, Object arg2) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(2, level, source, Integer.toString(key), null, arg1, arg2, null, null, null, null, null, null, null, null);
      }
   }

   public void log(LogLevel level, String source, String key, Object arg1, Object arg2) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(2, level, source, key, null, arg1, arg2, null, null, null, null, null, null, null, null);
      }
   }

   /**
    * Example: log(level, "Cache", 7, entry) reaches logImpl as argc 1, source "Cache", key "7",
    * entry in the first slot and nine nulls.
    */
   public void log(LogLevel level, String source, int key, Object arg) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(1, level, source, Integer.toString(key), null, arg, null, null, null, null, null, null, null, null, null);
      }
   }

   public void log(LogLevel level, String source, String key, Object arg) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(1, level, source, key, null, arg, null, null, null, null, null, null, null, null, null);
      }
   }

   /**
    * Zero-argument form: argc 0 and all ten slots null, so only level, source and key carry
    * information.
    */
   public void log(LogLevel level, String source, int key) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(0, level, source, Integer.toString(key), null, null, null, null, null, null, null, null, null, null, null);
      }
   }

   public void log(LogLevel level, String source, String key) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(0, level, source, key, null, null, null, null, null, null, null, null, null, null, null);
      }
   }

   /**
    * The source is passed as null, and the key is the fixed string "-1" in this ten-argument form.
    */
   public void log(LogLevel level, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(10, level, null, "-1", null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
      }
   }

   /**
    * Nine-argument form without source: null source, key "-1", argc 9 and one trailing null.
    */
   public void log(LogLevel level, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(9, level, null, "-1", null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, null);
      }
   }

   /**
    * Eight-argument form without source: null source, key "-1", argc 8 and two trailing nulls.
    */
   public void log(LogLevel level, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(8, level, null, "-1", null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, null, null);
      }
   }

   /**
    * From this seven-argument form down to one argument, both source and key are passed as null.
    */
   public void log(LogLevel level, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(7, level, null, null, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, null, null, null);
      }
   }

   public void log(LogLevel level, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(6, level, null, null, null, arg1, arg2, arg3, arg4, arg5, arg6, null, null, null, null);
      }
   }

   public void log(LogLevel level, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(5, level, null, null, null, arg1, arg2, arg3, arg4, arg5, null, null, null, null, null);
      }
   }

   public void log(LogLevel level, Object arg1, Object arg2, Object arg3, Object arg4) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(4, level, null, null, null, arg1, arg2, arg3, arg4, null, null, null, null, null, null);
      }
   }

   public void log(LogLevel level, Object arg1, Object arg2, Object arg3) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(3, level, null, null, null, arg1, arg2, arg3, null, null, null, null, null, null, null);
      }
   }

   public void log(LogLevel level, Object arg1, Object arg2) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(2, level, null, null, null, arg1, arg2, null, null, null, null, null, null, null, null);
      }
   }

   public void log(LogLevel level, Object arg) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(1, level, null, null, null, arg, null, null, null, null, null, null, null, null, null);
      }
   }

   /**
    * The only overload that fills the throwable slot. argc is 0 because the throwable is not
    * counted among the ten Object arguments, and source and key are null.
    */
   public void log(LogLevel level, Throwable t) {

      if (LogLevel.isEnabled(level, m_level)) {

         logImpl(0, level, null, null, t, null, null, null, null, null, null, null, null, null, null);
      }
   }

   /**
    * Receives every call that passed its threshold check. argc counts the supplied arguments from
    * arg1, and every slot past argc is null. The key arrives as a converted int, a caller's
    * String, "-1" or null, depending on the overload. Within this class only log(LogLevel,
    * Throwable) fills t; all other callers pass null.
    */
   protected abstract void logImpl(int argc, LogLevel level, String source, String key, Throwable t, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10);

   /**
    * Debug family: the same pattern as the log overloads, with LogConstants.LOG_LEVEL_DEBUG fixed
    * both for the threshold test and as the level handed to logImpl. Unlike log, these take only
    * String keys.
    */
   public void debug(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_DEBUG, m_level)) {

         logImpl(10, LogConstants.LOG_LEVEL_DEBUG, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
      }
   }

   public void debug(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_DEBUG, m_level)) {

         logImpl(9, LogConstants.LOG_LEVEL_DEBUG, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, null);
      }
   }

   public void debug(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_DEBUG, m_level)) {

         logImpl(8, LogConstants.LOG_LEVEL_DEBUG, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, null, null);
      }
   }

   public void debug(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_DEBUG, m_level)) {

         logImpl(7, LogConstants.LOG_LEVEL_DEBUG, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, null, null, null);
      }
   }

   public void debug(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_DEBUG, m_level)) {

         logImpl(6, LogConstants.LOG_LEVEL_DEBUG, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, null, null, null, null);
      }
   }

   public void debug(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_DEBUG, m_level)) {

         logImpl(5, LogConstants.LOG_LEVEL_DEBUG, source, key, null, arg1, arg2, arg3, arg4, arg5, null, null, null, null, null);
      }
   }

   public void debug(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_DEBUG, m_level)) {

         logImpl(4, LogConstants.LOG_LEVEL_DEBUG, source, key, null, arg1, arg2, arg3, arg4, null, null, null, null, null, null);
      }
   }

   public void debug(String source, String key, Object arg1, Object arg2, Object arg3) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_DEBUG, m_level)) {

         logImpl(3, LogConstants.LOG_LEVEL_DEBUG, source, key, null, arg1, arg2, arg3, null, null, null, null, null, null, null);
      }
   }

   /**
    * Example: debug("Parser", "bad.token", tok, pos) becomes logImpl(2, LOG_LEVEL_DEBUG, "Parser",
    * "bad.token", null, tok, pos and eight nulls), but only if LogLevel.isEnabled accepts DEBUG
    * against m_level.
    */
   public void debug(String source, String key, Object arg1, Object arg2) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_DEBUG, m_level)) {

         logImpl(2, LogConstants.LOG_LEVEL_DEBUG, source, key, null, arg1, arg2, null, null, null, null, null, null, null, null);
      }
   }

   public void debug(String source, String key, Object arg) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_DEBUG, m_level)) {

         logImpl(1, LogConstants.LOG_LEVEL_DEBUG, source, key, null, arg, null, null, null, null, null, null, null, null, null);
      }
   }

   public void debug(String source, String key) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_DEBUG, m_level)) {

         logImpl(0, LogConstants.LOG_LEVEL_DEBUG, source, key, null, null, null, null, null, null, null, null, null, null, null);
      }
   }

   /**
    * Info family, the same shape as debug with LOG_LEVEL_INFO fixed for both the check and the
    * forwarded level.
    */
   public void info(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_INFO, m_level)) {

         logImpl(10, LogConstants.LOG_LEVEL_INFO, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
      }
   }

   public void info(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_INFO, m_level)) {

         logImpl(9, LogConstants.LOG_LEVEL_INFO, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, null);
      }
   }

   public void info(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_INFO, m_level)) {

         logImpl(8, LogConstants.LOG_LEVEL_INFO, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, null, null);
      }
   }

   public void info(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_INFO, m_level)) {

         logImpl(7, LogConstants.LOG_LEVEL_INFO, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, null, null, null);
      }
   }

   public void info(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_INFO, m_level)) {

         logImpl(6, LogConstants.LOG_LEVEL_INFO, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, null, null, null, null);
      }
   }

   public void info(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_INFO, m_level)) {

         logImpl(5, LogConstants.LOG_LEVEL_INFO, source, key, null, arg1, arg2, arg3, arg4, arg5, null, null, null, null, null);
      }
   }

   public void info(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_INFO, m_level)) {

         logImpl(4, LogConstants.LOG_LEVEL_INFO, source, key, null, arg1, arg2, arg3, arg4, null, null, null, null, null, null);
      }
   }

   public void info(String source, String key, Object arg1, Object arg2, Object arg3) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_INFO, m_level)) {

         logImpl(3, LogConstants.LOG_LEVEL_INFO, source, key, null, arg1, arg2, arg3, null, null, null, null, null, null, null);
      }
   }

   public void info(String source, String key, Object arg1, Object arg2) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_INFO, m_level)) {

         logImpl(2, LogConstants.LOG_LEVEL_INFO, source, key, null, arg1, arg2, null, null, null, null, null, null, null, null);
      }
   }

   public void info(String source, String key, Object arg) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_INFO, m_level)) {

         logImpl(1, LogConstants.LOG_LEVEL_INFO, source, key, null, arg, null, null, null, null, null, null, null, null, null);
      }
   }

   public void info(String source, String key) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_INFO, m_level)) {

         logImpl(0, LogConstants.LOG_LEVEL_INFO, source, key, null, null, null, null, null, null, null, null, null, null, null);
      }
   }

   /**
    * Status family, the same shape as debug with LOG_LEVEL_STATUS fixed for both the check and the
    * forwarded level.
    */
   public void status(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_STATUS, m_level)) {

         logImpl(10, LogConstants.LOG_LEVEL_STATUS, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
      }
   }

   public void status(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_STATUS, m_level)) {

         logImpl(9, LogConstants.LOG_LEVEL_STATUS, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, null);
      }
   }

   public void status(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_STATUS, m_level)) {

         logImpl(8, LogConstants.LOG_LEVEL_STATUS, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, null, null);
      }
   }

   public void status(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_STATUS, m_level)) {

         logImpl(7, LogConstants.LOG_LEVEL_STATUS, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, null, null, null);
      }
   }

   public void status(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_STATUS, m_level)) {

         logImpl(6, LogConstants.LOG_LEVEL_STATUS, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, null, null, null, null);
      }
   }

   public void status(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_STATUS, m_level)) {

         logImpl(5, LogConstants.LOG_LEVEL_STATUS, source, key, null, arg1, arg2, arg3, arg4, arg5, null, null, null, null, null);
      }
   }

   public void status(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_STATUS, m_level)) {

         logImpl(4, LogConstants.LOG_LEVEL_STATUS, source, key, null, arg1, arg2, arg3, arg4, null, null, null, null, null, null);
      }
   }

   public void status(String source, String key, Object arg1, Object arg2, Object arg3) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_STATUS, m_level)) {

         logImpl(3, LogConstants.LOG_LEVEL_STATUS, source, key, null, arg1, arg2, arg3, null, null, null, null, null, null, null);
      }
   }

   public void status(String source, String key, Object arg1, Object arg2) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_STATUS, m_level)) {

         logImpl(2, LogConstants.LOG_LEVEL_STATUS, source, key, null, arg1, arg2, null, null, null, null, null, null, null, null);
      }
   }

   public void status(String source, String key, Object arg) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_STATUS, m_level)) {

         logImpl(1, LogConstants.LOG_LEVEL_STATUS, source, key, null, arg, null, null, null, null, null, null, null, null, null);
      }
   }

   public void status(String source, String key) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_STATUS, m_level)) {

         logImpl(0, LogConstants.LOG_LEVEL_STATUS, source, key, null, null, null, null, null, null, null, null, null, null, null);
      }
   }

   /**
    * Warning family, the same shape as debug with LOG_LEVEL_WARNING fixed for both the check and
    * the forwarded level.
    */
   public void warn(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_WARNING, m_level)) {

         logImpl(10, LogConstants.LOG_LEVEL_WARNING, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
      }
   }

   public void warn(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_WARNING, m_level)) {

         logImpl(9, LogConstants.LOG_LEVEL_WARNING, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, null);
      }
   }

   public void warn(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_WARNING, m_level)) {

         logImpl(8, LogConstants.LOG_LEVEL_WARNING, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, null, null);
      }
   }

   public void warn(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_WARNING, m_level)) {

         logImpl(7, LogConstants.LOG_LEVEL_WARNING, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, null, null, null);
      }
   }

   public void warn(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_WARNING, m_level)) {

         logImpl(6, LogConstants.LOG_LEVEL_WARNING, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, null, null, null, null);
      }
   }

   public void warn(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_WARNING, m_level)) {

         logImpl(5, LogConstants.LOG_LEVEL_WARNING, source, key, null, arg1, arg2, arg3, arg4, arg5, null, null, null, null, null);
      }
   }

   public void warn(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_WARNING, m_level)) {

         logImpl(4, LogConstants.LOG_LEVEL_WARNING, source, key, null, arg1, arg2, arg3, arg4, null, null, null, null, null, null);
      }
   }

   public void warn(String source, String key, Object arg1, Object arg2, Object arg3) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_WARNING, m_level)) {

         logImpl(3, LogConstants.LOG_LEVEL_WARNING, source, key, null, arg1, arg2, arg3, null, null, null, null, null, null, null);
      }
   }

   public void warn(String source, String key, Object arg1, Object arg2) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_WARNING, m_level)) {

         logImpl(2, LogConstants.LOG_LEVEL_WARNING, source, key, null, arg1, arg2, null, null, null, null, null, null, null, null);
      }
   }

   public void warn(String source, String key, Object arg) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_WARNING, m_level)) {

         logImpl(1, LogConstants.LOG_LEVEL_WARNING, source, key, null, arg, null, null, null, null, null, null, null, null, null);
      }
   }

   public void warn(String source, String key) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_WARNING, m_level)) {

         logImpl(0, LogConstants.LOG_LEVEL_WARNING, source, key, null, null, null, null, null, null, null, null, null, null, null);
      }
   }

   /**
    * Error family, the same shape as debug with LOG_LEVEL_ERROR fixed for both the check and the
    * forwarded level.
    */
   public void error(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_ERROR, m_level)) {

         logImpl(10, LogConstants.LOG_LEVEL_ERROR, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
      }
   }

   public void error(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_ERROR, m_level)) {

         logImpl(9, LogConstants.LOG_LEVEL_ERROR, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, null);
      }
   }

   public void error(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_ERROR, m_level)) {

         logImpl(8, LogConstants.LOG_LEVEL_ERROR, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, null, null);
      }
   }

   public void error(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_ERROR, m_level)) {

         logImpl(7, LogConstants.LOG_LEVEL_ERROR, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, null, null, null);
      }
   }

   public void error(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_ERROR, m_level)) {

         logImpl(6, LogConstants.LOG_LEVEL_ERROR, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, null, null, null, null);
      }
   }

   public void error(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_ERROR, m_level)) {

         logImpl(5, LogConstants.LOG_LEVEL_ERROR, source, key, null, arg1, arg2, arg3, arg4, arg5, null, null, null, null, null);
      }
   }

   public void error(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_ERROR, m_level)) {

         logImpl(4, LogConstants.LOG_LEVEL_ERROR, source, key, null, arg1, arg2, arg3, arg4, null, null, null, null, null, null);
      }
   }

   public void error(String source, String key, Object arg1, Object arg2, Object arg3) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_ERROR, m_level)) {

         logImpl(3, LogConstants.LOG_LEVEL_ERROR, source, key, null, arg1, arg2, arg3, null, null, null, null, null, null, null);
      }
   }

   public void error(String source, String key, Object arg1, Object arg2) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_ERROR, m_level)) {

         logImpl(2, LogConstants.LOG_LEVEL_ERROR, source, key, null, arg1, arg2, null, null, null, null, null, null, null, null);
      }
   }

   public void error(String source, String key, Object arg) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_ERROR, m_level)) {

         logImpl(1, LogConstants.LOG_LEVEL_ERROR, source, key, null, arg, null, null, null, null, null, null, null, null, null);
      }
   }

   public void error(String source, String key) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_ERROR, m_level)) {

         logImpl(0, LogConstants.LOG_LEVEL_ERROR, source, key, null, null, null, null, null, null, null, null, null, null, null);
      }
   }

   /**
    * Critical family, the same shape as debug with LOG_LEVEL_CRITICAL fixed for both the check and
    * the forwarded level.
    */
   public void critical(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_CRITICAL, m_level)) {

         logImpl(10, LogConstants.LOG_LEVEL_CRITICAL, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
      }
   }

   public void critical(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_CRITICAL, m_level)) {

         logImpl(9, LogConstants.LOG_LEVEL_CRITICAL, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, null);
      }
   }

   public void critical(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_CRITICAL, m_level)) {

         logImpl(8, LogConstants.LOG_LEVEL_CRITICAL, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, null, null);
      }
   }

   public void critical(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_CRITICAL, m_level)) {

         logImpl(7, LogConstants.LOG_LEVEL_CRITICAL, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, null, null, null);
      }
   }

   public void critical(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_CRITICAL, m_level)) {

         logImpl(6, LogConstants.LOG_LEVEL_CRITICAL, source, key, null, arg1, arg2, arg3, arg4, arg5, arg6, null, null, null, null);
      }
   }

   public void critical(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_CRITICAL, m_level)) {

         logImpl(5, LogConstants.LOG_LEVEL_CRITICAL, source, key, null, arg1, arg2, arg3, arg4, arg5, null, null, null, null, null);
      }
   }

   public void critical(String source, String key, Object arg1, Object arg2, Object arg3, Object arg4) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_CRITICAL, m_level)) {

         logImpl(4, LogConstants.LOG_LEVEL_CRITICAL, source, key, null, arg1, arg2, arg3, arg4, null, null, null, null, null, null);
      }
   }

   public void critical(String source, String key, Object arg1, Object arg2, Object arg3) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_CRITICAL, m_level)) {

         logImpl(3, LogConstants.LOG_LEVEL_CRITICAL, source, key, null, arg1, arg2, arg3, null, null, null, null, null, null, null);
      }
   }

   public void critical(String source, String key, Object arg1, Object arg2) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_CRITICAL, m_level)) {

         logImpl(2, LogConstants.LOG_LEVEL_CRITICAL, source, key, null, arg1, arg2, null, null, null, null, null, null, null, null);
      }
   }

   public void critical(String source, String key, Object arg) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_CRITICAL, m_level)) {

         logImpl(1, LogConstants.LOG_LEVEL_CRITICAL, source, key, null, arg, null, null, null, null, null, null, null, null, null);
      }
   }

   public void critical(String source, String key) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_CRITICAL, m_level)) {

         logImpl(0, LogConstants.LOG_LEVEL_CRITICAL, source, key, null, null, null, null, null, null, null, null, null, null, null);
      }
   }

   /**
    * Entry tracing is gated on LOG_LEVEL_FLOW and goes to flowImpl rather than logImpl, with a
    * null result and the marker "$ENTRY$" as its type.
    */
   public void enter(String source, String key) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_FLOW, m_level)) {

         flowImpl(source, key, null, "$ENTRY$");
      }
   }

   /**
    * Exit tracing forwards the caller's result, null included, with the marker "$EXIT$".
    */
   public void exit(String source, String key, Object result) {

      if (LogLevel.isEnabled(LogConstants.LOG_LEVEL_FLOW, m_level)) {

         flowImpl(source, key, result, "$EXIT$");
      }
   }

   /**
    * Delegates without its own check, so the FLOW threshold is tested once, in exit(source, key,
    * result).
    */
   public void exit(String source, String key) {

      exit(source, key, null);
   }

   /**
    * Called from this class only after the FLOW check passes. type is "$ENTRY$" or "$EXIT$", and
    * result is null for every entry call.
    */
   protected abstract void flowImpl(String source, String key, Object result, String type);

   /**
    * Fails in three ways, checked in order. A null name throws LocalizedIllegalArgumentException
    * numbered 3 before anything is looked up. A name the handler does not report throws
    * LogException code 2. A name already in this channel's table throws code 1. Adding "audit"
    * twice therefore succeeds once, then raises code 1 and leaves the first writer in place.
    */
   public void addWriter(String name) throws LogException {

      if (name == null) {

         throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS, 3, "name", "null");
      }

      // The handler is asked outside the lock; only the duplicate check, the fetch and the put are
      // done together.
      if (m_handler.hasWriter(name)) {

         LogWriter writer = null;

         // Holding the table's lock across containsKey and put stops two threads adding the same
         // name from both passing the check; removeWriter takes the same lock.
         synchronized (m_writers) {

            if (m_writers.containsKey(name)) {

               throw new LogException(CLASS, 1, name);
            }

            // The handler's getWriter runs while the lock is held, so other adds and removes on
            // this channel wait for it.
            writer = m_handler.getWriter(name);

            m_writers.put(name, writer);
         }

      } else {

         throw new LogException(CLASS, 2, name);
      }
   }

   /**
    * Reads without taking the lock; a null name makes Hashtable.containsKey throw
    * NullPointerException rather than return false.
    */
   public boolean hasWriter(String name) {

      return m_writers.containsKey(name);
   }

   /**
    * Enumerates the stored LogWriter objects, not their names.
    */
   public Enumeration writers() {

      return m_writers.elements();
   }

   /**
    * A null name fails with the same LocalizedIllegalArgumentException as addWriter. An unknown
    * name raises LogException code 3 rather than being ignored, so removing the same writer twice
    * fails on the second call. Only this channel's table changes; the handler is not touched.
    */
   public void removeWriter(String name) throws LogException {

      if (name == null) {

         throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS, 3, "name", "null");
      }

      synchronized (m_writers) {

         // Check and remove share the lock, so a concurrent addWriter or removeWriter cannot
         // change the entry between them.
         if (m_writers.containsKey(name)) {

            m_writers.remove(name);

         } else {

            throw new LogException(CLASS, 3, name);
         }
      }
   }

   /**
    * Prints the runtime subclass name rather than this abstract class. The writers part uses
    * Hashtable's own text, listing each name with its writer.
    */
   public String toString() {

      return getClass().getName() + "[name=" + getName() + ", level=" + getLevel() + ", writers=" + getWriters() + "]";
   }

   /**
    * Subclasses decide how a Logger is obtained. The second form below takes a channel name.
    */
   public abstract Logger getLogger();

   public abstract Logger getLogger(String channel);
}
