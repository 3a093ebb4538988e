/*
 * Node role choices for EngineConfiguration.setBackup: backup, primary or auto-detected.
 */
package com.ixvalio.st.config.engine;

public enum Backup {

    TRUE,

    FALSE,

    AUTO

}
