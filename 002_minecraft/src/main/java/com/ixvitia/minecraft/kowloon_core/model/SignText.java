/*
 * Builds and reads the NBT data of a sign's front_text and back_text sides, each holding a
 * messages list. Writing always makes four string messages per side; reading flattens each message
 * to plain text through plain and pads the result to at least four lines.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;
import com.ixvitia.minecraft.kowloon_core.nbt.Tag;

import java.util.ArrayList;
import java.util.List;

/// A sign's two sides and the four lines each keeps, written to and read from its data.
///
/// Lines are read as plain text: a message may be a string, a compound with text and extra parts, or a
/// list of parts, and all of them flatten to their words.
public final class SignText {
    private SignText() {
    }

    /// Whether a state is a standing or wall sign, not a hanging one.
    public static boolean isSign(String state) {
        String id = BlockStates.blockId(state);
        // oak_hanging_sign also ends with _sign, so the second test is what excludes hanging
        // signs.
        return id.endsWith("_sign") && !id.endsWith("_hanging_sign");
    }

    /// A sign's data with these front lines and an empty back.
    public static CompoundTag front(List<String> lines) {
        return sides(lines, List.of());
    }

    /// A sign's data with both sides' lines, a side padded with empty lines where its lines run out.
    public static CompoundTag sides(List<String> front, List<String> back) {
        return new CompoundTag()
                .put("front_text", side(front))
                .put("back_text", side(back));
    }

    /// One side's data: four lines as string messages.
    private static CompoundTag side(List<String> lines) {
        List<Tag> messages = new ArrayList<>(4);
        // Lines past the fourth are dropped and missing ones become empty strings.
        for (int i = 0; i < 4; i++) messages.add(new Tag.StringTag(i < lines.size() ? lines.get(i) : ""));
        return new CompoundTag().put("messages", Tag.ListTag.of((byte) 8, messages));
    }

    /// A sign's front lines as plain text.
    public static List<String> frontLines(CompoundTag sign) {
        return lines(sign, "front_text");
    }

    /// A sign's back lines as plain text.
    public static List<String> backLines(CompoundTag sign) {
        return lines(sign, "back_text");
    }

    private static List<String> lines(CompoundTag sign, String side) {
        List<String> lines = new ArrayList<>(4);
        // A missing side, or a messages tag that isn't a list, reads as four empty lines; a list
        // longer than four keeps all its entries.
        if (sign != null && sign.findCompound(side).isPresent()
                && sign.getCompound(side).get("messages") instanceof Tag.ListTag list)
            for (Tag message : list.value()) lines.add(plain(message));
        while (lines.size() < 4) lines.add("");
        return lines;
    }

    private static String plain(Tag component) {
        return switch (component) {
            case Tag.StringTag s -> s.value();
            case CompoundTag c -> {
                // Example: a compound with text 'Hi ' and extra ['there'] flattens to 'Hi there';
                // nested extras are followed by recursion.
                StringBuilder text = new StringBuilder(c.findString("text").orElse(""));
                if (c.get("extra") instanceof Tag.ListTag extra)
                    for (Tag part : extra.value()) text.append(plain(part));
                yield text.toString();
            }
            case Tag.ListTag l -> {
                StringBuilder text = new StringBuilder();
                for (Tag part : l.value()) text.append(plain(part));
                yield text.toString();
            }
            // Any other tag type adds nothing.
            default -> "";
        };
    }
}
