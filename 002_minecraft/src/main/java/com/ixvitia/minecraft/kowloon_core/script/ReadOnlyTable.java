/*
 * Makes an unchangeable copy of a Lua table. The constructor copies every key and value through
 * the superclass rawset, wrapping nested tables the same way. The setters, insert, remove, sort
 * and setmetatable are overridden to raise a Lua error instead.
 */
package com.ixvitia.minecraft.kowloon_core.script;

import com.ixvitia.minecraft.kowloon_core.lib.luaj.LuaTable;
import com.ixvitia.minecraft.kowloon_core.lib.luaj.LuaValue;
import com.ixvitia.minecraft.kowloon_core.lib.luaj.Varargs;

/**
 * An immutable copy of a table: every mutating call raises a Lua error.
 */
final class ReadOnlyTable extends LuaTable {
  private static final String SAYS = "this table can't be changed";

  /** Copies `from`; nested tables are made read-only as well. */
  ReadOnlyTable(LuaValue from) {
    // Sizes the array part to the source's length before the copy.
    presize(from.length(), 0);
    for (Varargs each = from.next(LuaValue.NIL); !each.arg1().isnil(); each = from.next(each.arg1())) {
      LuaValue value = each.arg(2);
      // Calls super.rawset because this class's own rawset throws.
      super.rawset(each.arg1(), value.istable() ? new ReadOnlyTable(value) : value);
    }
  }

  /** A read-only table cannot be given a metatable either. */
  @Override
  public LuaValue setmetatable(LuaValue metatable) {
    // `error` throws a LuaError, so the return only satisfies the signature.
    return error(SAYS);
  }

  @Override
  public void set(int key, LuaValue value) {
    error(SAYS);
  }

  @Override
  public void set(LuaValue key, LuaValue value) {
    error(SAYS);
  }

  @Override
  public void rawset(int key, LuaValue value) {
    error(SAYS);
  }

  @Override
  public void rawset(LuaValue key, LuaValue value) {
    error(SAYS);
  }

  @Override
  public LuaValue remove(int position) {
    return error(SAYS);
  }

  @Override
  public void insert(int position, LuaValue value) {
    error(SAYS);
  }

  @Override
  public void sort(LuaValue comparator) {
    error(SAYS);
  }
}
