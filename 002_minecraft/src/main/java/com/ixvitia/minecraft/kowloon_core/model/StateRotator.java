/*
 * One method turning a block state and a count of quarter turns into the rotated state, usable as
 * a lambda.
 */
package com.ixvitia.minecraft.kowloon_core.model;

/// Rotates a block state by a number of quarter turns.
@FunctionalInterface
public interface StateRotator {
    String rotate(String state, int quarterTurns);
}
