/*
 * Parses event names, ignoring case and surrounding space, and gives them back as text through
 * describe. Only "every" events take a tick count, which is raised to MIN_TICKS when lower; the
 * other kinds always carry 0 ticks.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import java.util.Locale;
import java.util.Optional;

/** When a tile's action fires: on entering, on leaving, on each entry, or every so many ticks. */
public record TileEvent(Kind kind, int ticks) {

	/** The shortest period an {@code every} event may have. */
	public static final int MIN_TICKS = 10;

	public enum Kind { ENTER, LEAVE, EACH_ENTER, EVERY }

	/** @return the event, or empty when the name is not one */
	public static Optional<TileEvent> parse(String name) {
		if (name == null) return Optional.empty();
		// Surrounding spaces and letter case are ignored, using the root locale.
		String n = name.trim().toLowerCase(Locale.ROOT);
		return switch (n) {
			case "enter" -> Optional.of(new TileEvent(Kind.ENTER, 0));
			case "leave" -> Optional.of(new TileEvent(Kind.LEAVE, 0));
			case "each-enter" -> Optional.of(new TileEvent(Kind.EACH_ENTER, 0));
			default -> {
				// Any run of spaces may separate the words, so "every   20" parses; a trailing "ticks" is allowed.
				String[] parts = n.split("\\s+");
				if ((parts.length == 2 || parts.length == 3 && parts[2].equals("ticks")) && parts[0].equals("every"))
					try {
						yield Optional.of(new TileEvent(Kind.EVERY,
								Math.max(MIN_TICKS, Integer.parseInt(parts[1]))));
					} catch (NumberFormatException ignored) {}
				yield Optional.empty();
			}
		};
	}

	public String describe() {
		return switch (kind) {
			case ENTER -> "enter";
			case LEAVE -> "leave";
			case EACH_ENTER -> "each-enter";
			case EVERY -> "every " + ticks + " ticks";
		};
	}
}
