// Stand-in for the phone maker's resource API (com.siemens.mp.resource.Resource): gives the soft-key icon chars.
package com.siemens.mp.resource;

public class Resource {
    // The phone's icon font keeps its soft-key icons in the Unicode private use area, one per key.
    private static final char ICON_BASE = '\uE100';

    public static char getCenterKeyIcon(int key) {
        return (char) (ICON_BASE + key);
    }
}
