package com.hp.mw.security.auditing;

/**
 * Marks the audit log's classes; it holds no constant the code reads.
 */
public interface AuditLogConstants {
}
