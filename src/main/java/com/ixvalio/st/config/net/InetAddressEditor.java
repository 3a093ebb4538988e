/*
 * Converts between text and InetAddress for a bean property: setAsText resolves a host name or
 * literal address and sets null for blank input, while getAsText turns the held address back into
 * a host name, or an empty string when none is set.
 */
package com.ixvalio.st.config.net;

import java.beans.PropertyEditorSupport;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.util.StringUtils;

/**
 * Custom <code>PropertyEditor</code> for setting of <code>InetAddress</code> properties for Spring XML configuration.
 */
public class InetAddressEditor extends PropertyEditorSupport
{
    public void setAsText(String text) throws IllegalArgumentException
    {
        // Blank means null, empty or whitespace-only text, so such values clear the property
        // instead of being resolved.
        if (StringUtils.hasText(text))
        {
            try
            {
                setValue(InetAddress.getByName(text));
            }
            catch (UnknownHostException ex)
            {
                throw new IllegalArgumentException("Unknown host: " + text);
            }
        }
        else
        {
            setValue(null);
        }
    }

    public String getAsText()
    {
        InetAddress value = (InetAddress) getValue();
        return ((value != null) ? value.getHostName() : "");
    }
}
