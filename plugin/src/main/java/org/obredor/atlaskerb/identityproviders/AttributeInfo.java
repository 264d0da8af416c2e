/*
 * Holds one attribute as a name/value pair, optionally tied to a UsernameAttribute; the id and
 * display name fall back from the explicit name to that enum.
 */
package org.obredor.atlaskerb.identityproviders;

import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;

public class AttributeInfo {

    private final String name;
    private final String value;
    private final UsernameAttribute usernameAttribute;

    public AttributeInfo(String name, String value, UsernameAttribute usernameAttribute) {
        this.name = name;
        this.value = value;
        this.usernameAttribute = usernameAttribute;
    }

    /**
     * Leaves usernameAttribute null, so getId and getDisplayName depend on the name alone.
     */
    public AttributeInfo(String name, String value) {
        this.name = name;
        this.value = value;
        this.usernameAttribute = null;
    }


    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public UsernameAttribute getUsernameAttribute() {
        return usernameAttribute;
    }

    /**
     * A non-null name wins; otherwise the enum constant's name() is used, and the result is null
     * when both are null.
     */
    public String getId() {
        return getName() != null ? getName() : (getUsernameAttribute() != null
                ? getUsernameAttribute().name() : null);
    }

    /**
     * Same fallback as getId, but uses the enum's display name instead of its constant name.
     */
    public String getDisplayName() {
        return getName() != null ? getName() : (getUsernameAttribute() != null
                ? getUsernameAttribute().getDisplayName() : null);
    }

}
