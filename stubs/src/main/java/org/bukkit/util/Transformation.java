/* Stand-in for the Paper server API: a display entity's transformation. */
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record Transformation(Vector3f getTranslation, Quaternionf getLeftRotation, Vector3f getScale, Quaternionf getRightRotation) { }
