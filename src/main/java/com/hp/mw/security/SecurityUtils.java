package com.hp.mw.security;

import java.util.Iterator;

import javax.security.auth.Subject;

/**
 * Helpers for Subjects.
 */
public final class SecurityUtils {
  public static final String CLASS = SecurityUtils.class.getName();

  private SecurityUtils() {
  }

  /** The Subject's PrimaryPrincipal, or null when it holds none. */
  public static PrimaryPrincipal getPrimaryPrincipal(Subject subject) {
    final Iterator<PrimaryPrincipal> i = subject.getPrincipals(PrimaryPrincipal.class).iterator();
    return i.hasNext() ? i.next() : null;
  }
}
