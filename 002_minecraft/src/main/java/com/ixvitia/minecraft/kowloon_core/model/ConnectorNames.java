/*
 * Keeps an immutable list of names given to connectors and answers which name, if any, covers a
 * connector met on a given face. Both the record constructor and Named's constructor validate, so
 * names are well formed, unique whatever their case, and placed on distinct, non-reserved block
 * lists. with builds a new list and runs it through that validation again, and usedBy drops names
 * that no tile face carries. Face-specific matching goes to AddressMarks through each Named's
 * turned value.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Names given to connectors. A name is stored with the connector's unrotated form and is
 * recognised at other faces and turns through {@link AddressMarks}.
 *
 * <p>The glass and bedrock connectors are reserved and can't be named, nor can their names be
 * used.
 */
public record ConnectorNames(List<Named> named) {

	/** Connectors that can't be named, and what each of them always is. */
	public enum Reserved {

		GLASS("Glass", "anything", Connector.GLASS, "the connector that fits anything"),
		BEDROCK("Bedrock", "max_boundary", Connector.BEDROCK, "a world's floor or ceiling");

		private final String name;
		private final String role;
		private final Connector connector;
		private final String says;

		Reserved(String name, String role, Connector connector, String says) {
			this.name = name;
			this.role = role;
			this.connector = connector;
			this.says = says;
		}

		/** The reserved name, in that spelling. */
		public String reservedName() { return this.name; }

		public String role() { return this.role; }

		public Connector connector() { return this.connector; }

		public String says() { return this.says; }

		/** The reserved entry with exactly these blocks, if any. */
		public static Optional<Reserved> of(Connector connector) {
			// Block lists are compared exactly, so a connector that merely equals glass as a
			// wildcard doesn't count; a null connector gives empty.
			for (Reserved each : values())
				if (connector != null && each.connector.blocks().equals(connector.blocks())) return Optional.of(each);
			return Optional.empty();
		}

		/** The reserved entry with this name, whatever its case. */
		public static Optional<Reserved> named(String name) {
			// The name is stripped and its case ignored, so " glass " finds GLASS.
			for (Reserved each : values())
				if (name != null && each.name.equalsIgnoreCase(name.strip())) return Optional.of(each);
			return Optional.empty();
		}

		/** The reserved entry with this role, or empty for every other role. */
		public static Optional<Reserved> ofRole(String role) {
			for (Reserved each : values())
				if (each.role.equals(role)) return Optional.of(each);
			return Optional.empty();
		}
	}

	/** One name, the connector it names, and how that connector turns. */
	public record Named(String name, Connector connector, AddressMarks.Turned turned) {

		public Named {
			// Stripped before it is checked, so surrounding spaces are accepted here even though
			// nameProblem rejects them on an unstripped name.
			name = name == null ? null : name.strip();

			String problem = nameProblem(name);
			if (problem != null) throw new NameError(problem);

			problem = connectorProblem(connector);
			// Naming the four-glass connector "x", for example, throws "'x' names glass, which is
			// always Glass, the connector that fits anything".
			if (problem != null) throw new NameError("'" + name + "' " + problem);

			// turned is replaced by what AddressMarks.needed returns before it is stored.
			turned = AddressMarks.needed(connector, turned);
		}

		public Named(String name, Connector connector) {
			this(name, connector, null);
		}

		/** Whether this name covers this connector met on this face. */
		public boolean on(Connector placed, Direction face) {
			// Without a turned value, the stored form is compared as it is.
			if (this.turned == null) return AddressMarks.same(this.connector, placed);
			Connector here = AddressMarks.form(this.connector, this.turned, face);
			// When form gives null for this face, the stored connector is compared instead.
			return AddressMarks.same(here == null ? this.connector : here, placed);
		}
	}

	/** No names at all. */
	public static final ConnectorNames NONE = new ConnectorNames(List.of());

	public static final int MAX_LENGTH = 32;

	/** What a name may hold. */
	public static final String RULE = "a name is 1 to 32 letters, digits, _ or spaces";

	private static final Pattern NAME = Pattern.compile("[\\p{L}\\p{N}_ ]{1," + MAX_LENGTH + "}");

	/** Names are unique whatever their case, and each connector has at most one name. */
	public ConnectorNames {
		// The copy keeps later changes to the caller's list from reaching this record.
		named = List.copyOf(named);

		Set<String> names = new HashSet<>();
		Set<List<String>> connectors = new HashSet<>();
		for (Named each : named) {
			// Names are compared lowercased in Locale.ROOT, so "Wall" and "wall" clash.
			if (!names.add(key(each.name()))) throw new NameError("Two connectors are named '" + each.name() + "'");
			// Connectors are compared by block list, not Connector.equals, so a wildcard doesn't
			// clash with every other connector.
			if (!connectors.add(each.connector().blocks()))
				throw new NameError("'" + each.name() + "' names a connector that already has a name");
		}
	}

	private static String key(String name) {
		return name.toLowerCase(Locale.ROOT);
	}

	/** Why this isn't a name, or null when it is. */
	public static String nameProblem(String name) {
		if (name == null || name.isBlank()) return "A connector's name can't be empty: " + RULE;

		// Accepts 1 to 32 letters, digits, _ or spaces, and the strip check turns away leading or
		// trailing spaces: "Big Wall" passes, "Wall " fails.
		if (!NAME.matcher(name).matches() || !name.equals(name.strip()))
			return "'" + name + "' can't be a connector's name: " + RULE;

		Optional<Reserved> reserved = Reserved.named(name);
		if (reserved.isPresent())
			return "'" + name + "' can't be a connector's name: " + reserved.get().reservedName()
					+ " is reserved for " + reserved.get().says();

		return null;
	}

	/** Why a name can't be written on this connector, or null when it can. */
	public static String connectorProblem(Connector connector) {
		if (connector == null) return "has no connector";

		return Reserved.of(connector)
				.map(reserved -> "names " + reserved.reservedName().toLowerCase(Locale.ROOT)
						+ ", which is always " + reserved.reservedName() + ", " + reserved.says())
				.orElse(null);
	}

	public boolean any() {
		return !this.named.isEmpty();
	}

	/** The name of exactly this connector, as it was drawn. */
	public Optional<String> name(Connector northForm) {
		for (Named each : this.named)
			if (each.connector().blocks().equals(northForm.blocks())) return Optional.of(each.name());
		return Optional.empty();
	}

	/** The name covering this connector met on this face. */
	public Optional<String> name(Connector placed, Direction face) {
		for (Named each : this.named)
			if (each.on(placed, face)) return Optional.of(each.name());
		return Optional.empty();
	}

	/** The connector's name with its blocks when it has one, its blocks otherwise. */
	public String shown(Connector placed, Direction face, String blocks) {
		return name(placed, face)
				.map(name -> name + " (" + blocks + ")")
				.orElse(blocks);
	}

	/** The entry with this name, whatever its case. */
	public Optional<Named> named(String name) {
		if (name == null) return Optional.empty();

		for (Named each : this.named)
			if (key(each.name()).equals(key(name.strip()))) return Optional.of(each);
		return Optional.empty();
	}

	/**
	 * This set with the connector named {@code name}. A blank name clears it, and a name can't be
	 * held by two connectors.
	 */
	public ConnectorNames with(Connector connector, AddressMarks.Turned turned, String name) {
		List<Named> out = new ArrayList<>(this.named.size() + 1);

		// A null or blank name means removal: set stays null, so the loop drops this connector's
		// old entry.
		Named set = name == null || name.isBlank() ? null : new Named(name, connector, turned);

		boolean placed = false;
		for (Named each : this.named) {
			if (!each.connector().blocks().equals(connector.blocks())) {
				// Only another connector's entry can clash; giving a connector its own name in a
				// different case works because its entry is replaced.
				if (set != null && key(each.name()).equals(key(set.name())))
					throw new NameError("'" + each.name() + "' is the name of another connector");
				out.add(each);
			} else if (set != null) {
				// The new name replaces this connector's old one
				out.add(set);
				placed = true;
			}
		}
		// A connector with no earlier entry gets its name added at the end, while a renamed one
		// keeps its place.
		if (set != null && !placed) out.add(set);

		// The constructor checks uniqueness again over the new list.
		return new ConnectorNames(out);
	}

	/** What {@link #usedBy} kept and dropped. */
	public record Used(ConnectorNames kept, List<Named> dropped) { }

	/** Keeps the names found on some face of these tiles and drops the rest. */
	public Used usedBy(List<Tile> tiles) {
		List<Named> kept = new ArrayList<>();
		List<Named> dropped = new ArrayList<>();

		for (Named each : this.named) {
			boolean used = false;
			for (Tile tile : tiles) {
				for (Direction face : Direction.values())
					if (each.on(tile.connector(face), face)) {
						used = true;
						break;
					}
				if (used) break;
			}

			(used ? kept : dropped).add(each);
		}

		// When nothing is dropped, this same instance is returned as kept.
		return new Used(dropped.isEmpty() ? this : new ConnectorNames(kept), List.copyOf(dropped));
	}

	/** A name that can't be given to the connector it was asked for, saying why. */
	public static final class NameError extends IllegalArgumentException {
		NameError(String message) {
			super(message);
		}
	}
}
