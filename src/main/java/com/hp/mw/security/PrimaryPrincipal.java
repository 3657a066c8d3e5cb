package com.hp.mw.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * Marks, in a Subject's principals, the principal that is the Subject's primary identity.
 */
public class PrimaryPrincipal implements Principal, Serializable {
  private final Principal m_principal;

  public PrimaryPrincipal(Principal principal) {
    m_principal = principal;
  }

  public Principal getPrincipal() {
    return m_principal;
  }

  public String getName() {
    return m_principal == null ? null : m_principal.getName();
  }
}
