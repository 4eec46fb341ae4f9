// Stand-in for the Paper server API: org.bukkit.permissions.ServerOperator.
package org.bukkit.permissions;

public interface ServerOperator {

    boolean isOp();
}
