/*
 * Extends the Spring container factory's configuration by appending four include files, in a fixed
 * order, to the list it is given: a base container file chosen from a system property, then the
 * container, enum converter and types converter files.
 */
package com.ixvalio.st.kernel;

import com.ixvalio.system.container.spring.SpringServerContainerFactory;

import java.util.List;

/**
 * Container Factory in charge to load correct container settings
 */
public class STTPServerContainerFactory extends SpringServerContainerFactory {

    private static final String DEFAULT_CONTAINER_CONFIG = "default.db.sttp.container.inc.xml";
    private static final String NODB_CONTAINER_CONFIG = "default.sttp.container.inc.xml";
    private static final String CONTAINER_CONFIG = "sttp.container.inc.xml";
    private static final String ENUMCONVERTER_CONFIG = "enumconverter.inc.xml";
    private static final String TYPESCONVERTER_CONFIG = "typesconverter.inc.xml";

    @Override
    protected void customizeConfiguration(List<String> configurationFiles) {
        configurationFiles.add(getDefaultContainerConfig());
        configurationFiles.add(CONTAINER_CONFIG);
        configurationFiles.add(ENUMCONVERTER_CONFIG);
        configurationFiles.add(TYPESCONVERTER_CONFIG);
    }

    protected String getDefaultContainerConfig() {
        // Only the key's presence is checked, so setting the property to any value, even an empty
        // one or false, selects the file without the db prefix.
        if (System.getProperties().containsKey("com.ixvalio.container.nodb"))
            return NODB_CONTAINER_CONFIG;
        else
            return DEFAULT_CONTAINER_CONFIG;

    }
   

}
