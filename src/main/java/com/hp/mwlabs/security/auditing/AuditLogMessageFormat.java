/*
 * Formats audit log messages into one line of text: a bracketed timestamp, an optional caller
 * string, angle-bracketed external info from the thread context, the principal name of the current
 * or attached Subject, then the localized message text. format chooses between this audit layout
 * and the inherited bundle formatting. It builds the text in a buffer taken from getBuffer and
 * hands the buffer back through putBuffer once the string is copied out.
 */
package com.hp.mwlabs.security.auditing;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogLevel;
import com.hp.mw.common.util.logging.LogMessage;
import com.hp.mw.security.PrimaryPrincipal;
import com.hp.mw.security.SecurityUtils;
import com.hp.mw.security.auditing.AuditLogConstants;
import com.hp.mwlabs.common.util.logging.BundleLogMessageFormat;

import java.security.AccessController;
import java.security.Principal;
import java.util.Date;
import java.util.Locale;

import javax.security.auth.Subject;

public class AuditLogMessageFormat extends BundleLogMessageFormat implements AuditLogConstants {
    
    public static final String CLASS = AuditLogMessageFormat.class.getName();
    
    public AuditLogMessageFormat() {
        super();
    }

    public String format(LogMessage message, Locale locale) {
        String bundleName = (String)message.getValue("$BASENAME$");
        String msgID = (String)message.getValue("$KEY$");
        String template = (String)message.getValue("$TEMPLATE$");
        
        String result;
        // The audit layout is used when both a bundle name and a key are present, or when a
        // template is; otherwise the superclass output is followed only by the subject marker.
        if ((bundleName != null && msgID != null) || template != null) {
            if (locale == null) {
                locale = getLocale();
            }
            StringBuffer sb = getBuffer();

            LogLevel level = message.getLevel();

            // The header and message text are written only when the message carries values, giving
            // for example "[date]caller<info><name>: text"; throwables are appended afterwards
            // even when there are no values.
            if (message.getValueCount() > 0 || message.hasThrowable()) {
                if (message.getValueCount() > 0) {
                    sb.append('[');
                    sb.append(getDateFormat(locale).format(new Date(System.currentTimeMillis())));
                    sb.append(']');
                    
                    Object o = message.getValue("$CALLER$");
                    // The caller is appended with no separator, and only when the value is a
                    // String.
                    if(o instanceof String)
                        sb.append((String) o);
                    
                    appendExternalInfo(sb);
                    appendSubject(sb, message);
                    sb.append(": ");
                    appendMessage(sb, 
                                  message, 
                                  bundleName, 
                                  msgID, 
                                  template, 
                                  locale);
                }

                if (message.hasThrowable()) {

                    appendThrowables(sb, level, message, locale);
                }
            }
            result = sb.toString();
            // The buffer is handed back only after toString, so the returned text no longer
            // depends on it.
            putBuffer(sb);
        } else {
            StringBuffer sb = getBuffer();
            sb.append(super.format(message, locale));
            appendSubject(sb, message);
            result = sb.toString();
            putBuffer(sb);
        }

        return result;
    }
    
    protected void appendExternalInfo(StringBuffer sb) {
       // A missing "externalinfo" property still writes an empty "<>", so the output always has
       // the same bracketed fields.
       Object o = ThreadContextManager.getContextProperty("externalinfo", null);
       sb.append('<');
       if (o != null)
          sb.append(o);
       sb.append('>');
    }
    
    protected void appendSubject(StringBuffer sb, LogMessage message) {
        // A Subject bound to the current access control context takes precedence over the
        // message's "subject" value. A missing subject, primary principal or principal writes an
        // empty "<>".
        Subject subject = Subject.getSubject(AccessController.getContext());
        sb.append('<');
        if (subject == null)
           subject = (Subject)message.getValue("subject");
        if (subject != null) {
            PrimaryPrincipal primary = SecurityUtils.getPrimaryPrincipal(subject);
            if (primary != null) {
                Principal pri = primary.getPrincipal();
                if (pri != null) {
                   sb.append(pri.getName());
                }
            }
        }
        sb.append('>');
    }
    
    protected void appendMessage(StringBuffer sb, 
                                      LogMessage message, String bundleName,
                                      String msgID, String template, Locale locale) {
        // format already replaces a null locale with getLocale(), so this default applies only
        // when a subclass calls this method directly.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        Object[] arguments = message.getArguments();
        String msg;
        try {
            msg = ResourceManager.formatString(bundleName, 
                                               locale, 
                                               msgID, 
                                               template, 
                                               arguments);
        } catch (IllegalArgumentException iae) {
            // When formatString rejects the arguments, the invalid-resource text is used instead;
            // a null from either call falls through to the missing-resource text below.
            msg = ResourceManager.getInvalidResourceString(bundleName, 
                                                           locale, 
                                                           msgID, 
                                                           arguments);
        }
        if (msg == null) {
            msg = ResourceManager.getMissingResourceString(bundleName, 
                                                           locale, 
                                                           msgID, 
                                                           arguments);
        }
        sb.append(msg);
    }

}
