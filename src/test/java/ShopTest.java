import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The town's shops (script op 8): weapons at (6, 10), items (8, 2), white magic (8, 3), curios (8, 4). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static SaveData party;

    @BeforeClass
    public static void newGame() {
        GameHost.startOnField(20);
        party = GameBase.party;
        GameHost.fixRandom(Integer.MAX_VALUE);  // no encounters
        GameHost.keys("RRR", 68);               // into the town, at (7, 10)
    }

    static int message() {
        return (Integer) GameHost.field("coinCount");
    }

    static int held(int id) {
        int i = GameBase.findInventorySlot(id);
        return i < 0 ? 0 : party.inventory[i][1];
    }

    @Test
    public void a_buyingTwoDaggersPaysTwiceThePriceAndAddsThem() {
        GameHost.keys("LF", 25);                // the weapon shop
        GameHost.keys("FFRF", 25);              // buy, the dagger (30), one more, confirm
        assertEquals(440, party.gold);
        assertEquals(2, held(9));
    }

    @Test
    public void b_sellingPaysHalfThePriceAndRemovesTheItems() {
        GameHost.keys("BDFFUF", 25);            // back, sell, the potions (5 of price 10), +10 stops at 5
        assertEquals(465, party.gold);
        assertEquals(0, held(1));
        GameHost.keys("BB", 25);
        assertEquals(2, Engine.screen.curState);
    }

    @Test
    public void c_aMemberLearnsASpellAndPaysForIt() {
        GameHost.keys("UUUUUUU", 8);
        GameHost.keys("RF", 25);                // the magic shop from (7, 3)
        GameHost.keys("FRRDD", 25);             // buy, Cai, Revive: known already (level 5)
        GameHost.press(-5);
        assertEquals(15, message());
        GameHost.tick(20);
        GameHost.keys("DF", 25);                // Heal All (400, level 6, where Cai has charges)
        assertEquals(65, party.gold);
        assertEquals(21, party.members[2].spellLevels[5][1]);
    }

    @Test
    public void d_refusals() {
        GameHost.keys("UUU", 0);                // Heal: Cai knows it, Ari's class cannot learn it
        GameHost.press(-5);
        assertEquals(15, message());
        GameHost.keys("LL", 12);
        GameHost.press(-5);
        assertEquals(14, message());
        party.gold = 10;
        GameHost.keys("RR", 12);
        GameHost.press(-5);
        assertEquals(10, message());
        assertEquals(10, party.gold);
        GameHost.tick(10);
        GameHost.keys("BBU", 25);               // the item shop from (7, 2)
        GameHost.keys("RFF", 25);
        GameBase.addItem(1, 99);
        GameHost.press(-5);
        assertEquals(3, message());
        party.gold = 5;
        GameHost.tick(20);
        GameHost.keys("D", 25);
        GameHost.press(-5);                     // the antidote costs 8
        assertEquals(4, message());
        GameHost.tick(20);
        GameHost.keys("BB", 25);
    }

    @Test
    public void e_theCurioShopSellsItsCharmOnceThenChangesItsStock() {
        party.gold = 1000;
        GameHost.keys("DD", 25);
        GameHost.keys("RF", 25);                // the curio shop from (7, 4)
        GameHost.keys("FFF", 25);
        assertEquals(700, party.gold);
        assertEquals(95, party.itemIds[4]);
        assertTrue(party.flags[10]);
        GameHost.keys("DFRF", 25);              // two elixirs (150), second in the new list
        assertEquals(400, party.gold);
        assertEquals(3, held(3));
    }

    @Test
    public void f_theLearntSpellIsCastFromTheMagicMenu() {
        GameHost.keys("BB", 25);
        assertEquals(2, Engine.screen.curState);
        PartyMember[] m = party.members;
        for (int i = 0; i < 4; i++) {
            m[i].hp = 5;
        }
        GameHost.keys("B", 25);                 // the menu
        GameHost.keys("DFDDFF", 5);             // magic, Cai, use
        GameHost.keys("DDDDDRFF", 5);           // Heal All at level 6, on all
        GameHost.tick(40);
        assertEquals(1, m[2].spellUses[5]);
        for (int i = 0; i < 4; i++) {
            assertTrue(m[i].hp > 5);
        }
    }
}
