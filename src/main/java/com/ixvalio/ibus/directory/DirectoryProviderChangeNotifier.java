package com.ixvalio.ibus.directory;

/**
 * Tells registered listeners when the directory changes.
 */
public interface DirectoryProviderChangeNotifier {

    /**
     * Registered listeners are told when the directory changes.
     */
    void addDirectoryProviderChangeListener(DirectoryProviderChangeListener listener);
}
