package com.hp.mwlabs.common.lang;

/**
 * A class loader that can tell its class path: the code source locations, and the directories,
 * archives and URLs the bytes are read from.
 */
public interface ClassPathProvider
{
}
