/*
 * Compiles a set of named Lua sources with one scratch compiler globals, without running them.
 * Each source either adds a prototype under its name or becomes a Problem. A Problem's message has
 * its stack traceback cut and its leading chunk-name-and-line prefix parsed into a line number.
 * Both results are kept as unmodifiable collections, and callers look up prototypes by name
 * through `of` and `has`.
 */
package com.ixvitia.minecraft.kowloon_core.script;

import com.ixvitia.minecraft.kowloon_core.lib.luaj.Globals;
import com.ixvitia.minecraft.kowloon_core.lib.luaj.LuaError;
import com.ixvitia.minecraft.kowloon_core.lib.luaj.Prototype;
import com.ixvitia.minecraft.kowloon_core.lib.luaj.compiler.LuaC;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A kit's scripts, compiled together so that every compile failure is reported as data, one
 * `.lua` file at a time, rather than the first failure aborting the rest.
 */
public final class KitScripts {
  /** The shared empty value, returned when there are no scripts to compile. */
  public static final KitScripts NONE = new KitScripts(Map.of(), List.of());

  /**
   * One file that didn't compile, said as data: which file, the line its first complaint points at
   * (zero when the error names no line), and the message.
   */
  public record Problem(String script, int line, String message) {
    public String says() {
      return "scripts/" + script + ".lua" + (line > 0 ? ", line " + line : "") + ": " + message;
    }
  }

  /** `[string "boiler"]:12: attempt to...` is how a chunk name reads inside a compile error. */
  private static final Pattern WHERE = Pattern.compile("^(?:\\[string \")?([A-Za-z0-9_-]+)(?:\"])?:(\\d+):?\\s*");

  /**
   * One map holds the names that compiled and one list holds those that failed, so a name is in at
   * most one of them.
   */
  private final Map<String, Prototype> compiled;
  private final List<Problem> problems;

  private KitScripts(Map<String, Prototype> compiled, List<Problem> problems) {
    this.compiled = Map.copyOf(compiled);
    this.problems = List.copyOf(problems);
  }

  /** Compiles `name -> source` together. Nothing here runs script code. */
  public static KitScripts compile(Map<String, String> sources) {
    // Empty input returns the shared NONE instead of setting up a compiler.
    if (sources.isEmpty()) return NONE;
    // A scratch globals used only to compile.
    Globals compiler = new Globals();
    // Installs the Lua compiler into the scratch globals, which compilePrototype then uses.
    LuaC.install(compiler);
    Map<String, Prototype> compiled = new LinkedHashMap<>();
    List<Problem> problems = new ArrayList<>();
    sources.forEach((name, text) -> {
      try {
        // The script name is passed as the chunk name, which is what lets problem() recognise its
        // own file in the message prefix.
        compiled.put(name, compiler.compilePrototype(new StringReader(text), name));
      } catch (LuaError e) {
        problems.add(problem(name, e.getMessage()));
      } catch (IOException | RuntimeException e) {
        // Whatever else the compiler throws still reaches the report.
        problems.add(new Problem(name, 0, String.valueOf(e.getMessage())));
      }
    });
    return new KitScripts(compiled, problems);
  }

  static Problem problem(String script, String said) {
    String message = said == null ? "it failed" : said.strip();
    int trace = message.indexOf("\nstack traceback:");
    if (trace >= 0) message = message.substring(0, trace).strip();
    Matcher where = WHERE.matcher(message);
    if (where.find() && where.group(1).equals(script))
      return new Problem(script, Integer.parseInt(where.group(2)), message.substring(where.end()));
    return new Problem(script, 0, message);
  }

  /** The compiled prototype for `name`, or `null` when the file didn't compile or doesn't exist. */
  public Prototype of(String name) {
    // The null check comes first because maps from Map.copyOf throw on a null lookup.
    return name == null ? null : compiled.get(name);
  }

  public boolean has(String name) {
    return of(name) != null;
  }

  /** Every file that didn't compile, in the order the sources were given. */
  public List<Problem> problems() {
    return problems;
  }

  /** Every file that did compile. */
  public Set<String> names() {
    return compiled.keySet();
  }
}
