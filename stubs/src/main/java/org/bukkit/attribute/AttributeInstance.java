// Stand-in for the Paper server API: org.bukkit.attribute.AttributeInstance.
package org.bukkit.attribute;

public interface AttributeInstance {

    double getBaseValue();

    void setBaseValue(double value);

    double getValue();
}
