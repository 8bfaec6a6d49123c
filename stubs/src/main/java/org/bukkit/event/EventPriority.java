/* Stand-in for the Paper server API: listeners run from LOWEST to MONITOR. */
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
