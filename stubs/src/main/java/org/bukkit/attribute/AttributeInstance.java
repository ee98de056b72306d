// Stand-in for the Bukkit API's org.bukkit.attribute.AttributeInstance (in-memory test server).
package org.bukkit.attribute;

public interface AttributeInstance {
    Attribute getAttribute();
    double getBaseValue();
    void setBaseValue(double value);
    double getValue();
    double getDefaultValue();
}
