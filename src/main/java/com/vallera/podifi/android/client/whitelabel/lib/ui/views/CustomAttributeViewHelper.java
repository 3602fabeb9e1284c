package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

/**
 * Holds only the attribute name handed to the constructor.
 */
public class CustomAttributeViewHelper implements CustomAttributeView
{
    private final String name;

    public CustomAttributeViewHelper(String name) {
        this.name = name;
    }

    /**
     * Return the name of the custom attribute
     *
     * @return
     */
    @Override
    public String getName() {
        return name;
    }
}
