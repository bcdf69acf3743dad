package com.garnelix.service.ui.dialog;

import com.garnelix.service.utils.SystemProperty;

/**
 * Collection of UI related system properties.
 */
public class UIProperties {

    /**
     * <code>
     *     <ul>
     *         <li>Supported values: [true, false]</li>
     *         <li>Meaning:
     *             <ul>
     *                 <li><b>true</b>: debug tools for UI components enabled</li>
     *                 <li><b>false</b>: debug tools for UI components disabled</li>
     *              </ul>
     *         </li>
     *     </ul>
     * </code>
     */
    @SystemProperty(description = "Enable/Disable debug tools for UI components [true, false]")
    public static final String PROP_DEBUG_UI = "com.garnelix.debug-ui";

}
