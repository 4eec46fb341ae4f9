// Stand-in for the Paper server API: org.bukkit.inventory.meta.BookMeta.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta {

    /** Sets the title; false when it is longer than 32 characters. */
    boolean setTitle(String title);

    void setAuthor(String author);

    void addPages(Component... pages);
}
