package com.ixvalio.ibus.directory;

/**
 * Marker for the listeners registered on the directory's change notifier.
 */
public interface DirectoryProviderChangeListener {
}
