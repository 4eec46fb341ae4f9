// Stand-in for the Paper server API: org.bukkit.entity.Zombie.
package org.bukkit.entity;

public interface Zombie extends Ageable {

    boolean isConverting();

    void setConversionTime(int time);

    void setShouldBurnInDay(boolean flag);
}
