/*
 * Rotates a command string by quarter turns about the vertical axis, token by token, so its
 * spacing survives. rotate has split cut the text into alternating tokens and whitespace. It then
 * looks for runs of three coordinates and turns relative ones with turn. Every other token goes to
 * other, which sends selectors to selector and bracketed block states to the given StateRotator.
 * Anything that can't be translated reliably goes into the problems list instead of being thrown,
 * and the tokens are joined back with their original whitespace.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a command quarter turns about the Y axis: {@code ~} and {@code ^} coordinates, selector
 * {@code dx}/{@code dz}, and block states, which {@link StateRotator} carries. Absolute
 * coordinates and selector {@code x}/{@code z} pass over untouched but are reported.
 *
 * <p>A command that can't be read (unbalanced quotes or brackets) is returned unchanged.
 */
public final class CommandRotator {

	/** The rotated command, and where the translation could not be trusted. */
	public record Rotated(String command, List<String> problems) { }

	/** {@code ~}, optionally with an offset. */
	private static final Pattern RELATIVE = Pattern.compile("~(-?(?:\\d+\\.?\\d*|\\.\\d+))?");
	/** {@code ^}, optionally with an offset. */
	private static final Pattern LOCAL    = Pattern.compile("\\^(-?(?:\\d+\\.?\\d*|\\.\\d+))?");
	/** An absolute coordinate. */
	private static final Pattern NUMBER   = Pattern.compile("-?(?:\\d+\\.?\\d*|\\.\\d+)");

	/** A block id with its state in brackets, and whatever follows it. */
	private static final Pattern BLOCK_STATE = Pattern.compile(
			"((?:[a-z0-9_.-]+:)?[a-z0-9_/.-]+\\[[^\\]\\[]*\\])(.*)", Pattern.DOTALL);
	/** {@code @e[dx=2,type=minecraft:creeper]} and the rest. */
	private static final Pattern SELECTOR = Pattern.compile("@[aeprsn]\\[(.*)\\]", Pattern.DOTALL);

	/** Arguments an {@code execute} can change the meaning of a coordinate by changing. */
	private static final Set<String> ROTATION_CHANGING = Set.of("rotated", "facing", "as", "at");

	private CommandRotator() { }

	public static Rotated rotate(String command, int quarterTurns, StateRotator rotator) {
		// floorMod maps any count, negatives included, into 0..3, so -1 becomes 3 and 5 becomes 1;
		// turn's loop needs a non-negative count.
		int turns = Math.floorMod(quarterTurns, 4);
		List<String> problems = new ArrayList<>();

		List<String> parts = split(command);
		// split gives null for unbalanced input; the command then comes back unchanged with a
		// single problem.
		if (parts == null) {
			problems.add("couldn't read the command (unbalanced quotes or brackets), so it isn't turned");
			return new Rotated(command, problems);
		}

		// Even positions are tokens, odd ones the whitespace between them.
		List<String> tokens = new ArrayList<>();
		// parts always starts and ends with a token, so its size is odd and the tokens sit at even
		// indexes; reassembly later puts whitespace 2i+1 after token i.
		for (int i = 0; i < parts.size(); i += 2) tokens.add(parts.get(i));

		String rotationWord = null; // the last argument that can redirect a coordinate
		for (int i = 0; i < tokens.size(); i++) {
			// Three coordinate-shaped tokens in a row are taken as one position; only their shape
			// is checked, so any three plain numbers count.
			if (i + 2 < tokens.size() && coordinate(tokens.get(i)) && coordinate(tokens.get(i + 1))
					&& coordinate(tokens.get(i + 2))) {
				String x = tokens.get(i), y = tokens.get(i + 1), z = tokens.get(i + 2);
				if (x.startsWith("~") && y.startsWith("~") && z.startsWith("~")) {
					// Only x and z turn; y stays as written. For example, ~1 ~ ~2 with one turn
					// gives turn(1, 2, 1) = (-2, 1), so it becomes ~-2 ~ ~1.
					double[] xz = turn(value(x), value(z), turns);
					tokens.set(i, relative(xz[0], x, turns));
					tokens.set(i + 2, relative(xz[1], z, turns));
				} else if (x.startsWith("^") && y.startsWith("^") && z.startsWith("^")) {
					// After an argument that changes the frame, local coordinates can't be trusted
					if (rotationWord != null) {
						// The triple is left as written and only reported.
						problems.add("local coordinates " + x + " " + y + " " + z + " after execute " + rotationWord);
					} else if (turns != 0) {
						double[] xz = turn(value(x), value(z), turns);
						tokens.set(i, format("^", xz[0]));
						tokens.set(i + 1, format("^", value(y)));
						tokens.set(i + 2, format("^", xz[1]));
					}
				} else {
					// Mixed triples such as 10 64 ~ land here too; none of them is changed.
					problems.add("absolute coordinates " + x + " " + y + " " + z);
				}
				// Skips the other two tokens of the triple so neither starts another triple or
				// reaches other.
				i += 2;
				continue;
			}

			String token = tokens.get(i);
			// Recorded before other sees the token, and it stays in force for the rest of the
			// command, so every later ^ triple is reported.
			if (ROTATION_CHANGING.contains(token)) rotationWord = token;
			tokens.set(i, other(token, turns, rotator, problems));
		}

		// With no turn and nothing to report, the same input string is returned.
		if (turns == 0 && problems.isEmpty()) return new Rotated(command, problems);

		StringBuilder out = new StringBuilder();
		for (int i = 0; i < tokens.size(); i++) {
			out.append(tokens.get(i));
			// The last token has no whitespace after it, and this bound stops there.
			if (2 * i + 1 < parts.size()) out.append(parts.get(2 * i + 1));
		}
		// With zero turns no token has changed, so the original text is returned even when
		// problems were found, such as a selector x=.
		return new Rotated(turns == 0 ? command : out.toString(), problems);
	}

	/**
	 * The command as alternating tokens and the whitespace between them, starting with a token. A
	 * space inside braces or brackets, or a quoted string, keeps the token going; anything still
	 * open at the end, or a closing bracket without an opening one, means null.
	 */
	private static List<String> split(String command) {
		List<String> parts = new ArrayList<>();
		StringBuilder token = new StringBuilder();
		int depth = 0; // inside {} or []
		// 0 means outside any quotes.
		char quote = 0; // inside ' or "

		for (int i = 0; i < command.length(); i++) {
			char ch = command.charAt(i);
			if (quote != 0) {
				token.append(ch);
				// A backslash inside quotes copies the next character as is, so an escaped quote
				// doesn't close the string.
				if (ch == '\\' && i + 1 < command.length()) token.append(command.charAt(++i));
				else if (ch == quote) quote = 0;
			} else {
				// Quotes and brackets are only noticed outside quotes, so a ] inside a string
				// leaves depth alone.
				if (ch == '"' || ch == '\'') quote = ch;
				else if (ch == '{' || ch == '[') depth++;
				else if (ch == '}' || ch == ']') {
					// A closing bracket with nothing open makes the command unreadable.
					if (--depth < 0) return null;
				}

				// Only the space character splits tokens; a tab stays inside a token.
				if (ch == ' ' && depth == 0) {
					parts.add(token.toString());
					token.setLength(0);
					int start = i;
					while (i < command.length() && command.charAt(i) == ' ') i++;
					parts.add(command.substring(start, i));
					// Steps back one because the loop's i++ would otherwise skip the first
					// character after the spaces.
					i--;
				} else {
					token.append(ch);
				}
			}
		}
		if (quote != 0 || depth != 0) return null;
		// The last token is always added, even when empty, so trailing spaces end in an empty
		// token and the token/whitespace alternation holds.
		parts.add(token.toString());
		return parts;
	}

	private static boolean coordinate(String token) {
		return RELATIVE.matcher(token).matches() || LOCAL.matcher(token).matches() || NUMBER.matcher(token).matches();
	}

	private static String other(String token, int turns, StateRotator rotator, List<String> problems) {
		Matcher selector = SELECTOR.matcher(token);
		// Selectors are tried first, so an @e[...] never reaches the StateRotator.
		if (selector.matches()) return selector(token, selector.group(1), turns, problems);

		Matcher state = BLOCK_STATE.matcher(token);
		// With zero turns a block state passes through without calling the rotator.
		if (state.matches() && turns != 0) {
			try {
				// group(2) is whatever follows the closing bracket, such as an NBT compound, and
				// it is reattached unchanged.
				return rotator.rotate(state.group(1), turns) + state.group(2);
			} catch (RuntimeException ignored) {
				// Any RuntimeException from the rotator is recorded and the token is kept as it
				// was.
				problems.add("block state " + state.group(1) + " couldn't be turned");
			}
		}
		return token;
	}

	/**
	 * A selector's {@code dx} and {@code dz} are offsets, so they turn with the command. An
	 * {@code x} or {@code z} is reported and left alone.
	 */
	private static String selector(String token, String arguments, int turns, List<String> problems) {
		List<String> args = splitArguments(arguments);
		int dxAt = -1, dzAt = -1;
		double dx = 0, dz = 0;

		for (int i = 0; i < args.size(); i++) {
			String arg = args.get(i).strip();
			// An argument without = gets an empty key, which matches nothing below.
			String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')).strip() : "";
			String val = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1).strip() : "";

			if (key.equals("x") || key.equals("z")) {
				problems.add("selector " + key + "= in " + token);
			}
			// A dx whose value isn't a plain number is left alone; when dx appears twice, the last
			// numeric one is used.
			if (key.equals("dx") && NUMBER.matcher(val).matches()) { dxAt = i; dx = Double.parseDouble(val); }
			if (key.equals("dz") && NUMBER.matcher(val).matches()) { dzAt = i; dz = Double.parseDouble(val); }
		}
		// Any x= or z= has already been reported by the time this returns.
		if (turns == 0 || (dxAt < 0 && dzAt < 0)) return token;

		double[] xz = turn(dx, dz, turns);
		// Example: @e[dx=2] with one turn gives turn(2, 0, 1) = (0, 2), so dx is set to 0 and dz=2
		// is appended, giving @e[dx=0,dz=2]; a missing axis is only added when its turned value is
		// non-zero.
		if (dxAt >= 0) args.set(dxAt, "dx=" + plain(xz[0])); else if (xz[0] != 0) args.add("dx=" + plain(xz[0]));
		if (dzAt >= 0) args.set(dzAt, "dz=" + plain(xz[1])); else if (xz[1] != 0) args.add("dz=" + plain(xz[1]));

		// Keeps everything up to the first [, such as @e; untouched arguments rejoin with their
		// own spacing.
		return token.substring(0, token.indexOf('[') + 1) + String.join(",", args) + "]";
	}

	/** Arguments separated by commas, without taking commas inside quotes or nested braces. */
	private static List<String> splitArguments(String arguments) {
		List<String> out = new ArrayList<>();
		StringBuilder arg = new StringBuilder();
		int depth = 0;
		char quote = 0;
		for (int i = 0; i < arguments.length(); i++) {
			char ch = arguments.charAt(i);
			if (quote != 0) {
				// Unlike split, there is no backslash escape here.
				if (ch == quote) quote = 0;
			} else if (ch == '"' || ch == '\'') {
				quote = ch;
			} else if (ch == '{' || ch == '[') {
				depth++;
			} else if (ch == '}' || ch == ']') {
				depth--;
			} else if (ch == ',' && depth == 0) {
				out.add(arg.toString());
				arg.setLength(0);
				continue;
			}
			arg.append(ch);
		}
		// Empty input gives an empty list, but a trailing comma yields a final empty argument, so
		// joining restores the comma.
		if (!arg.isEmpty() || !out.isEmpty()) out.add(arg.toString());
		return out;
	}

	/** One turn is (x, z) -> (-z, x). */
	static double[] turn(double x, double z, int turns) {
		// Each pass is a 90 degree turn: (1, 0) becomes (-0.0, 1), then (-1, -0.0).
		for (int i = 0; i < turns; i++) {
			double nx = -z;
			z = x;
			x = nx;
		}
		return new double[]{x + 0.0, z + 0.0}; // + 0.0 clears a -0.0
	}

	private static double value(String relative) {
		String rest = relative.startsWith("~") || relative.startsWith("^") ? relative.substring(1) : relative;
		// A bare ~ or ^ means an offset of 0.
		return rest.isEmpty() ? 0 : Double.parseDouble(rest);
	}

	private static String relative(double value, String original, int turns) {
		// With no turn the original spelling, such as ~0.50, is kept instead of being reformatted.
		if (turns == 0) return original;
		return format("~", value);
	}

	private static String format(String marker, double value) {
		// A zero offset becomes the bare marker, and 2.5 becomes ~2.5 or ^2.5.
		return value == 0 ? marker : marker + plain(value);
	}

	private static String plain(double value) {
		// Double.toString gives BigDecimal the shortest decimal, and trailing zeros are then
		// dropped, so 2.0 gives "2"; toPlainString keeps 10.0 as "10" rather than the 1E+1 that
		// stripTrailingZeros produces.
		return value == 0 ? "0" : new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
	}
}
