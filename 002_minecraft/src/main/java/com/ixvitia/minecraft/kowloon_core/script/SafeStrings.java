/*
 * Builds a reduced Lua `string` table once, when the class is initialised. A scratch globals loads
 * the stock libraries only so seven functions can be copied out by name. Custom `rep`, `find` and
 * `format` are added, and the result is wrapped read-only. The same step replaces the global
 * string metatable, so touching TABLE or table() also changes how every string's methods resolve.
 */
package com.ixvitia.minecraft.kowloon_core.script;

import com.ixvitia.minecraft.kowloon_core.lib.luaj.Globals;
import com.ixvitia.minecraft.kowloon_core.lib.luaj.LuaString;
import com.ixvitia.minecraft.kowloon_core.lib.luaj.LuaTable;
import com.ixvitia.minecraft.kowloon_core.lib.luaj.LuaValue;
import com.ixvitia.minecraft.kowloon_core.lib.luaj.Varargs;
import com.ixvitia.minecraft.kowloon_core.lib.luaj.lib.PackageLib;
import com.ixvitia.minecraft.kowloon_core.lib.luaj.lib.StringLib;
import com.ixvitia.minecraft.kowloon_core.lib.luaj.lib.VarArgFunction;
import com.ixvitia.minecraft.kowloon_core.lib.luaj.lib.jse.JseBaseLib;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The `string` library a script gets: `len`, `sub`, `upper`, `lower`, `byte`, `char`, `reverse`,
 * and replacements for `rep`, `find` and `format` that refuse requests they can't serve cheaply.
 *
 * The table is built once, shared, and read-only.
 */
final class SafeStrings {
  /** The most a single `rep` may build. */
  static final int MAX_REP = 64 * 1024;

  /** The only members of the string library a script is given. */
  private static final String[] KEPT = {"len", "sub", "upper", "lower", "byte", "char", "reverse"};

  /**
   * Initialising this field runs build(), including its change to LuaString.s_metatable.
   */
  static final LuaTable TABLE = build();

  private SafeStrings() {}

  private static LuaTable build() {
    // These globals exist only to obtain the stock functions and are not kept.
    Globals scratch = new Globals();
    scratch.load(new JseBaseLib());
    scratch.load(new PackageLib());
    scratch.load(new StringLib());
    LuaValue lua = scratch.get("string");

    LuaTable strings = new LuaTable();
    for (String name : KEPT)
      strings.set(name, lua.get(name));
    strings.set("rep", new Rep());
    // `find` is replaced by a plain-text search; `match` and the other pattern functions are left out.
    strings.set("find", new Find());
    strings.set("format", new Format());

    LuaTable shared = new ReadOnlyTable(strings);

    // The string metatable is shared by every string, so method calls such as `s:upper()` reach
    // only the stripped table.
    LuaTable meta = new LuaTable();
    meta.set(LuaValue.INDEX, shared);
    // s_metatable is static, so this applies to every string in every Globals from now on.
    LuaString.s_metatable = new ReadOnlyTable(meta);

    return shared;
  }

  static LuaTable table() {
    return TABLE;
  }

  /** `string.rep`, capped at {@link #MAX_REP} bytes. */
  private static final class Rep extends VarArgFunction {
    @Override
    public Varargs invoke(Varargs args) {
      LuaString s = args.checkstring(1);
      int n = args.checkint(2);
      LuaString sep = args.optstring(3, LuaValue.EMPTYSTRING);
      // A zero or negative count gives an empty string before any size is worked out.
      if (n <= 0) return LuaValue.EMPTYSTRING;
      // Count in a wider type first: `n` alone can be two billion.
      long length = (long) s.length() * n + (long) sep.length() * (n - 1);
      // For example, `ab`, 3 and `,` give 2·3 + 1·2 = 8 bytes, `ab,ab,ab`. An oversized request
      // fails here, before anything is allocated.
      if (length > MAX_REP) return error("string.rep would make " + length + " bytes, and the most is " + MAX_REP);
      byte[] bytes = new byte[(int) length];
      int at = 0;
      // A separator goes before every copy except the first.
      for (int i = 0; i < n; i++) {
        if (i > 0) {
          sep.copyInto(0, bytes, at, sep.length());
          at += sep.length();
        }
        s.copyInto(0, bytes, at, s.length());
        at += s.length();
      }
      return LuaString.valueUsing(bytes);
    }
  }

  /**
   * `string.find`, plain only: the second argument is always searched for as literal text.
   */
  private static final class Find extends VarArgFunction {
    @Override
    public Varargs invoke(Varargs args) {
      LuaString s = args.checkstring(1);
      LuaString text = args.checkstring(2);
      int from = args.optint(3, 1);
      // A negative start counts from the end, clamped to 1: with length 10, -3 gives 8. Zero is
      // treated as 1, and a start past length+1 finds nothing.
      if (from < 0) from = Math.max(1, s.length() + from + 1);
      else if (from == 0) from = 1;
      if (from > s.length() + 1) return LuaValue.NIL;
      int found = s.indexOf(text, from - 1);
      // indexOf is 0-based, so the result becomes a 1-based start and an inclusive end. For
      // example, `ll` in `hello` returns 3, 4.
      return found < 0
          ? LuaValue.NIL
          : LuaValue.varargsOf(LuaValue.valueOf(found + 1), LuaValue.valueOf(found + text.length()));
    }
  }

  /** `string.format`, limited to the directives a message actually wants. */
  private static final class Format extends VarArgFunction {
    @Override
    public Varargs invoke(Varargs args) {
      String format = args.checkjstring(1);
      StringBuilder out = new StringBuilder();
      // `next` is the argument index of the next value to format, and each directive consumes one.
      int next = 2;
      for (int i = 0; i < format.length(); i++) {
        char c = format.charAt(i);
        if (c != '%') {
          out.append(c);
          continue;
        }
        // A `%` as the last character is an error. `%%` writes one `%` and uses no argument.
        if (++i >= format.length()) return error("invalid format (it ends with '%')");
        if (format.charAt(i) == '%') {
          out.append('%');
          continue;
        }

        // The spec is parsed by hand so that only short flags, width and precision reach `String.format`.
        int from = i;
        while (i < format.length() && "-+ #0".indexOf(format.charAt(i)) >= 0) i++;
        String flags = format.substring(from, i);
        from = i;
        while (i < format.length() && Character.isDigit(format.charAt(i))) i++;
        String width = format.substring(from, i);
        String precision = "";
        if (i < format.length() && format.charAt(i) == '.') {
          from = ++i;
          while (i < format.length() && Character.isDigit(format.charAt(i))) i++;
          precision = format.substring(from, i);
          if (precision.isEmpty()) precision = "0"; // a bare `.` is `.0`, not the next character
        }
        // Capping width and precision at two digits keeps every field small.
        if (flags.length() > 5 || width.length() > 2 || precision.length() > 2)
          return error("invalid format (width or precision too long)");
        if (i >= format.length()) return error("invalid format (it ends inside a '%')");
        char kind = format.charAt(i);
        // The shape holds flags and width only, and each case adds precision the way it needs.
        String shape = "%" + flags + width;
        try {
          switch (kind) {
            case 'c':
              // `%c` casts the number to a char and ignores flags, width and precision.
              out.append((char) args.checkint(next++));
              break;
            // All three are formatted as a signed long through Java's `%d`, and any precision is
            // dropped.
            case 'd':
            case 'i':
            case 'u':
              // `String.format` rejects `#` on a decimal.
              out.append(String.format(Locale.ROOT, shape.replace("#", "") + "d", args.checklong(next++)));
              break;
            case 'o':
            case 'x':
            case 'X':
              // `String.format` rejects a sign or space flag on these.
              out.append(String.format(Locale.ROOT, shape.replace("+", "").replace(" ", "") + kind, args.checklong(next++)));
              break;
            case 'e':
            case 'E':
            case 'f':
              // With no precision given, six digits are used, as for C.
              out.append(String.format(Locale.ROOT,
                  shape + "." + (precision.isEmpty() ? "6" : precision) + kind, args.checkdouble(next++)));
              break;
            case 'g':
            case 'G': {
              // Precision 0 is raised to 1, and flags and width are kept out of this formatting.
              // For example, 1e20 formats as `1.00000e+20` and is trimmed below to `1e+20`.
              String digits = precision.isEmpty() ? "6" : String.valueOf(Math.max(1, Integer.parseInt(precision)));
              String number = String.format(Locale.ROOT, "%." + digits + kind, args.checkdouble(next++));
              // Without `#`, Lua drops the trailing zeros of `%g`; the JVM keeps them.
              if (!flags.contains("#")) {
                int e = Math.max(number.indexOf('e'), number.indexOf('E'));
                String mantissa = e < 0 ? number : number.substring(0, e);
                // Trimming happens only when the mantissa has a point, so `100000` keeps its
                // zeros.
                if (mantissa.contains(".")) mantissa = mantissa.replaceFirst("0+$", "").replaceFirst("\\.$", "");
                number = e < 0 ? mantissa : mantissa + number.substring(e);
              }
              // The width is applied to the finished text, padded with spaces.
              String sign = flags.contains("+") && !number.startsWith("-") ? "+" : "";
              // Only `-` and `+` affect `%g` here; `0` and space have no effect.
              out.append(width.isEmpty() ? sign + number
                  : String.format(Locale.ROOT, "%" + (flags.contains("-") ? "-" : "") + width + "s", sign + number));
              break;
            }
            case 's': {
              // Any value is accepted through tojstring. A precision truncates the text, so `%.3s`
              // of `abcdef` gives `abc`.
              String text = args.checkvalue(next++).tojstring();
              if (!precision.isEmpty())
                text = text.substring(0, Math.min(text.length(), Integer.parseInt(precision)));
              out.append(width.isEmpty() ? text
                  : String.format(Locale.ROOT, "%" + (flags.contains("-") ? "-" : "") + width + "s", text));
              break;
            }
            default:
              // Any other letter, such as `%q`, is refused.
              return error("invalid option '%" + kind + "' to 'format'");
          }
        } catch (IllegalFormatException e) {
          // Flag sets that Java refuses, such as `%-d` with no width, are reported as a Lua error
          // instead of escaping as a Java exception.
          return error("invalid format ('%" + flags + width + (precision.isEmpty() ? "" : "." + precision) + kind + "')");
        }
      }
      return LuaValue.valueOf(out.toString());
    }
  }
}
