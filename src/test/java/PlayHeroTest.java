/*
 * Runs mission 1 and checks a hero's progress. Experience is set just short of the next level and
 * the hero fights a foe until it reaches level 2. The test then checks the unlocked ability and
 * the level label, that a timed effect ends with the foe, and that the '0' key casts a healing
 * skill. A second test kills the hero and revives it at the headquarters, and the revive is bought
 * only when a unit row is free. Sorted by name, the level test runs before the revive test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mission 1: a hero attacks, kills its foe, gains a level with its new ability, and casts a skill;
 * a dead hero is revived at the headquarters.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayHeroTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.mission(1);
    }

    @Test
    public void aHeroGainsALevelAndUsesASkill() throws Exception {
        final int hero = Play.hero();
        // Column 14 of a unit is its hero slot. The slot row keeps level in column 3, experience
        // in 4 and energy in 2, with column 1 as the top of that energy.
        final int slot = GameCanvas.units[hero][14];
        // Column 7 at -1 means the rank-2 ability is not yet held.
        assertEquals("one ability at rank 1", -1, GameCanvas.slots[slot][7]);
        // experience just short of the next level
        GameCanvas.slots[slot][4] = GameCanvas.xpThresholds[GameCanvas.slots[slot][3]] - 1;
        // Mode 1 selects the hero alone rather than its group.
        Play.select(hero, 1);
        int foe = Play.enemyNear(GameCanvas.units[hero][1], GameCanvas.units[hero][2]);
        final int target = foe;
        Play.clickUnit(foe);
        // The level is expected to go from 1 to exactly 2.
        Play.until("a level gained", 35, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.slots[slot][3] == 2;
            }
        });
        // The unlocked ability is read from column 10 of unitStats.
        assertEquals("the rank-2 ability unlocked", GameCanvas.unitStats[slot][10], GameCanvas.slots[slot][7]);
        boolean label = false;
        for (int i = 0; i < GameCanvas.floatingLabels.length; i++) {
            // A live label (column 0 above 0) of kind 1 (column 4) belonging to this slot (column
            // 3).
            label |= GameCanvas.floatingLabels[i][0] > 0 && GameCanvas.floatingLabels[i][4] == 1 && GameCanvas.floatingLabels[i][3] == slot;
        }
        assertTrue("the level label over the hero", label);
        // a timed effect (no bonus damage, long) that must end with the foe, not pass to its row's next unit
        GameCanvas.unitEffects[target] = new short[] { 29, 0, 1000 };
        Play.until("the foe dead", 15, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.units[target][0] == 0;
            }
        });
        // Column 2 of the effect row, set to 1000 above, must be back at 0 once the foe dies.
        assertEquals("the foe's effect ended with it", 0, GameCanvas.unitEffects[target][2]);
        // '0': the hero's skills; the first heals round the hero at once
        final int hurt = GameCanvas.units[hero][5] - 50;
        GameCanvas.units[hero][5] = (short) hurt;
        // Filling energy up to column 1 lets the skill be afforded.
        GameCanvas.slots[slot][2] = GameCanvas.slots[slot][1];
        Play.tap(Play.ZERO);
        assertEquals(3, GameCanvas.menuKind);
        // Column 6 of the slot is its first skill, and that skill's abilities row must name it in
        // column 0.
        assertEquals(GameCanvas.slots[slot][6], GameCanvas.abilities[GameCanvas.slots[slot][6]][0]);
        Play.tap(Play.FIRE);
        // A hero killed in the meantime also passes.
        assertTrue("healed", GameCanvas.units[hero][5] > hurt || GameCanvas.units[hero][0] == 0);
        // The energy check allows a delta of 1.
        assertEquals("the energy spent", 0, GameCanvas.slots[slot][2], 1);
    }

    @Test
    public void theDeadHeroIsRevivedAtTheHeadquarters() throws Exception {
        int hero = Play.hero();
        final int slot = GameCanvas.units[hero][14];
        // Kills the hero directly so that the revive menu has a slot to offer.
        GameCanvas.killUnit(hero, -1);
        int hq = -1;
        for (int b = 0; b < GameCanvas.buildings.length; b++) {
            short[] row = GameCanvas.buildings[b];
            // Keeps the last living player building of type 16 or 46 as the headquarters.
            if (row[0] > 0 && row[4] == GameCanvas.playerTeam && (row[3] == 16 || row[3] == 46)) {
                hq = b;
            }
        }
        // Sets 5000 gold so the price cannot stop the paid revive.
        GameCanvas.gold = 5000;
        // with every unit row taken (the others waiting in no building, of no side), nothing is
        // bought
        boolean[] filled = new boolean[100];
        for (int i = 0; i < 100; i++) {
            short[] u = GameCanvas.units[i];
            // Each free row (column 0 at 0) gets a living side-3 filler with no slot and column 19
            // at 1000. filled records these rows so they can be emptied again.
            if (u[0] == 0) {
                filled[i] = true;
                u[0] = 3;
                u[4] = 3;
                u[14] = -1;
                u[19] = 1000;
            }
        }
        Play.click(GameCanvas.buildings[hq][1], GameCanvas.buildings[hq][2]);
        assertEquals("the revive menu", 5, GameCanvas.menuKind);
        // The entry under the cursor must be the dead hero's slot.
        assertEquals(slot, GameCanvas.menuSlots[GameCanvas.actionState[0]][0]);
        int gold = GameCanvas.gold;
        Play.tap(Play.FIRE);
        assertEquals("closed", 0, GameCanvas.screenState);
        // Gold may rise from income but must not fall, so nothing was charged.
        assertTrue("not paid", GameCanvas.gold >= gold);
        for (int i = 0; i < 100; i++) {
            if (filled[i]) {
                // Emptying the fillers frees rows for the second attempt.
                GameCanvas.units[i][0] = 0;
            }
        }
        Play.click(GameCanvas.buildings[hq][1], GameCanvas.buildings[hq][2]);
        gold = GameCanvas.gold;
        Play.tap(Play.FIRE);
        assertTrue("paid", GameCanvas.gold < gold);
        Play.until("the hero out of the headquarters", 20, new GameHarness.Condition() {
            public boolean holds() {
                // The hero is out once its slot names a unit again and that unit's column 19 is 0.
                int unit = GameCanvas.slots[slot][0];
                return unit >= 0 && GameCanvas.units[unit][19] == 0;
            }
        });
    }
}
