/*
 * The rules address marks keep: the key rule, one mark per key, members' padding, a mark known
 * on every side through its turned forms, and sign placeholders filled with an address pass's
 * values.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Builds address marks from connector patches and checks which sets the constructors refuse and
 * how a member is found by patch and facing. It also fills sign placeholders through AddressText,
 * where `street#` asks for a serial and a key still waiting keeps its placeholder.
 */
class AddressMarksTest {

    /**
     * The first three blocks are the one passed in and the last is always stone, so patches differ
     * only by that string; names such as minecraft:north serve only as labels.
     */
    private static Connector patch(String block) {
        return new Connector(List.of(block, block, block, "minecraft:stone"));
    }

    @Test
    void keepsItsRules() {
        assertTrue(AddressMarks.isValidKey("street_2"));
        assertFalse(AddressMarks.isValidKey("2street"));
        // This key is 22 characters long, which is past the length limit.
        assertFalse(AddressMarks.isValidKey("a_key_that_is_too_long"));
        var line = new AddressMarks.Line("street", patch("minecraft:gravel"), false, null);
        // The member takes street, a key the line already holds, so building the set throws
        // MarkError.
        assertThrows(AddressMarks.MarkError.class, () -> new AddressMarks(List.of(line),
                List.of(new AddressMarks.Member("street", patch("minecraft:dirt"), "road", AddressMarks.Count.ORDER, 1, 1, 0, null, null))));
        // The Member constructor itself throws, before any set of marks exists, because it holds
        // 10 where the valid member below holds 3, together with Sides.TOGETHER.
        assertThrows(AddressMarks.MarkError.class, () -> new AddressMarks.Member("door", patch("minecraft:dirt"), "street",
                AddressMarks.Count.ORDER, 1, 1, 10, AddressMarks.Sides.TOGETHER, null));
    }

    @Test
    void aTurnedMarkIsKnownOnEachSide() {
        // These are the east, south and west forms, while the member's own patch stands for north.
        var turned = new AddressMarks.Turned(patch("minecraft:east"), patch("minecraft:south"), patch("minecraft:west"));
        var member = new AddressMarks.Member("door", patch("minecraft:north"), "street", AddressMarks.Count.CENTER, 1, 2, 3,
                AddressMarks.Sides.ODD_EVEN, turned);
        var marks = new AddressMarks(List.of(), List.of(member));
        assertEquals(member, marks.member(patch("minecraft:south"), null, Direction.SOUTH).orElseThrow());
        // The south form matches only when the patch faces SOUTH; seen from EAST it matches
        // nothing.
        assertTrue(marks.member(patch("minecraft:south"), null, Direction.EAST).isEmpty());
        // A patch that reads the same from every side keeps no turned forms.
        var plain = patch("minecraft:gravel");
        assertNull(AddressMarks.needed(plain, new AddressMarks.Turned(plain, plain, plain)));
    }

    @Test
    void signsShowTheirAddress() {
        var sign = SignText.sides(List.of("No. {door}", "{street} ({street#})"), List.of());
        // Placeholders are listed in line order, and street appears twice because {street#} keeps
        // the key street.
        assertEquals(List.of("door", "street", "street"),
                AddressText.onSign(sign).stream().map(AddressText.Placeholder::key).toList());
        var filled = AddressText.filled(sign, Map.of("door", "005", "street", "Lane", "street#", "3"));
        // The front side is padded to four lines, and {street#} takes its value from the street#
        // entry.
        assertEquals(List.of("No. 005", "Lane (3)", "", ""), SignText.frontLines(filled));
        // door is waiting and keeps its text, while street and street# have no value and show
        // nothing, which leaves " ()".
        assertEquals(List.of("No. {door}", " ()"), AddressText.shown(List.of("No. {door}", "{street} ({street#})"), Map.of(), Set.of("door")));
        // A sign whose lines hold no placeholder gives null, not an empty list.
        assertNull(AddressText.written(SignText.front(List.of("plain"))));
    }
}
