// Stand-in host: an attribute instance of a living entity (base value; the value is the base, there are no modifiers).
package standin;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

final class StandinAttribute implements AttributeInstance {
    private final Attribute attribute;
    private final double def;
    private double base;

    StandinAttribute(Attribute attribute, double def) { this.attribute = attribute; this.def = def; this.base = def; }
    @Override public Attribute getAttribute() { return attribute; }
    @Override public double getBaseValue() { return base; }
    @Override public void setBaseValue(double value) { base = value; }
    @Override public double getValue() { return base; }
    @Override public double getDefaultValue() { return def; }
}
