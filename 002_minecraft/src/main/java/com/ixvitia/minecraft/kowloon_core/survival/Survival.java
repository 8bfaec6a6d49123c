/*
 * Runs the ladder twice over what the given blocks and found items make reachable: once as given,
 * and once with estimated mob drops added as extra found items. onlyByMobs pairs the two answer
 * lists by index to pick out steps that only the drops unlock.
 */
package com.ixvitia.minecraft.kowloon_core.survival;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The ladder's answers for what is reachable, and again with mob drops counted. */
public record Survival(
	List<Ladder.Answer> answers,
	List<Ladder.Answer> withMobs,
	List<Mobs.Drop> mobs,
	Reach reach,
	boolean breakable
) {

	/** Where a mob drop comes from, in words. */
	public static String source(Mobs.Drop drop) {
		// Joins the drop's how phrase and its mob with " a " between.
		return drop.how().says() + " a " + drop.mob();
	}

	public static Survival of(Game game, Set<String> blocks, Map<String, String> found, Collection<String> biomes) {
		// Defaults breakable to true.
		return of(game, blocks, found, biomes, true);
	}

	/**
	 * {@code breakable} is handed to {@link Reach} for both the answers without and with mob
	 * drops.
	 */
	public static Survival of(
		Game game, Set<String> blocks, Map<String, String> found,
		Collection<String> biomes, boolean breakable
	) {
		Reach reach = Reach.from(game, blocks, found, breakable);
		List<Mobs.Drop> mobs = Mobs.estimate(biomes, blocks);
		// A copy leaves the caller's map untouched; putIfAbsent keeps the existing source of an
		// item already found, so drops only add new items.
		Map<String, String> more = new LinkedHashMap<>(found);
		for (Mobs.Drop drop : mobs) {
			more.putIfAbsent(drop.item(), source(drop));
		}

		// The first list comes from reach without drops, the second from a fresh Reach built over
		// the widened map.
		return new Survival(
			Ladder.answers(reach, game),
			Ladder.answers(Reach.from(game, blocks, more, breakable), game),
			mobs,
			reach,
			breakable
		);
	}

	public Ladder.Step stopsAt() {
		// The stopping step is judged on the answers without mob drops.
		return Ladder.stopsAt(answers);
	}

	/** Steps reached only once mob drops are counted. */
	public List<Ladder.Step> onlyByMobs() {
		List<Ladder.Step> only = new ArrayList<>();

		// Both lists are read at the same index, so the answer at each index is taken to be the
		// same step in both.
		for (int step = 0; step < answers.size(); step++) {
			if (!answers.get(step).reached() && withMobs.get(step).reached()) {
				only.add(answers.get(step).step());
			}
		}

		return only;
	}

	/** The mob drops whose item is not already reachable. */
	public List<Mobs.Drop> added() {
		// Checked against reach without drops, so items the blocks already yield are left out.
		return mobs.stream().filter(drop -> !reach.has(drop.item())).toList();
	}
}
