// Stand-in for the Paper server API: org.bukkit.WorldCreator.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {

    private final String name;
    private ChunkGenerator generator;
    private World.Environment environment = World.Environment.NORMAL;

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public WorldCreator environment(World.Environment env) {
        this.environment = env;
        return this;
    }

    public World.Environment environment() {
        return environment;
    }

    /** The stand-in places no structures, so there is nothing to turn off. */
    public WorldCreator generateStructures(boolean generate) {
        // Unlike Bukkit, which stores the flag for generateStructures() to return, this stub drops
        // the argument.
        return this;
    }

    public World createWorld() {
        return Bukkit.createWorld(this);
    }
}
