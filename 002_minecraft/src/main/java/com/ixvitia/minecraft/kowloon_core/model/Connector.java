/*
 * Holds the one to four block states read from a tile face and decides when two faces match; in
 * equals, a connector of four glass blocks matches any other.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A tile edge: up to 4 block states read from a face of a tile. Two connectors are equal when
 * their blocks are, or when either one is a wildcard.
 */
public final class Connector {
	public static final class ConnectorError extends RuntimeException {
		ConnectorError(String message) {
			super(message);
		}
	}

	public static final Connector GLASS = uniform("minecraft:glass");
	public static final Connector BEDROCK = uniform("minecraft:bedrock");

	private final List<String> blocks;

	public Connector(List<String> blocks) {
		// Empty lists and lists of more than four throw ConnectorError.
		if (blocks.isEmpty() || blocks.size() > 4) throw new ConnectorError("A connector needs 1 to 4 blocks, got " + blocks.size());
		// interned, so equal states share one instance
		List<String> interned = new ArrayList<>(blocks.size());
		for (String state : blocks) interned.add(BlockStates.intern(state));
		this.blocks = Collections.unmodifiableList(interned);
	}

	/** A connector whose four blocks are all the same state. */
	public static Connector uniform(String state) {
		return new Connector(List.of(state, state, state, state));
	}

	/**
	 * Builds a connector from an inclusive world-space range of at most 4 blocks, read with x
	 * varying fastest, then y, then z.
	 */
	public static Connector of(BlockVolume volume, Vec3i min, Vec3i max) {
		// The product of the three inclusive side lengths; min (0,0,0) to max (1,1,0) gives 2*2*1
		// = 4. A side where max is one below min gives 0, and the constructor rejects the empty
		// list.
		final int area = (max.x() - min.x() + 1) * (max.y() - min.y() + 1) * (max.z() - min.z() + 1);
		if (area > 4) throw new ConnectorError("Cannot generate a connector from a region with more than 4 blocks.");

		final List<String> blocks = new ArrayList<>(area);
		// z is the outer loop and x the inner, so that 2x2 example reads (x,y) as (0,0), (1,0),
		// (0,1), (1,1).
		for (int z = min.z(); z <= max.z(); z++)
			for (int y = min.y(); y <= max.y(); y++)
				for (int x = min.x(); x <= max.x(); x++)
					blocks.add(volume.get(x, y, z));

		return new Connector(blocks);
	}

	public List<String> blocks() {
		return blocks;
	}

	/** An all-glass connector fits anything. */
	public boolean isWildcard() {
		// Only the exact four-glass list counts; a connector of one or two glass blocks is not a
		// wildcard.
		return blocks.equals(GLASS.blocks);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Connector that)) return false;
		// This runs before the block comparison, so a wildcard equals any connector.
		if (isWildcard() || that.isWildcard()) return true;
		return blocks.equals(that.blocks);
	}

	@Override
	public int hashCode() {
		return blocks.hashCode();
	}

	@Override
	public String toString() {
		return "Connector" + blocks;
	}
}
