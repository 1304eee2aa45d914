import java.io.IOException;

/**
 * One of the four characters of the saved state. Item ids: weapon = weaponId + 7, armour pieces =
 * id + 48; 0 is the empty slot. Status bits: 1 knocked out, 2 stone, 4 poison.
 */
public class PartyMember {
    public byte[] nameId = new byte[0];
    /** 0-5, or 6-11 once promoted. */
    public short classId;
    public int level, expTotal, hp, maxHp, statusBits;
    public int attack, defense, agility, magic, luck;
    /** Charges per spell level, current and maximum. */
    public int[] spellUses = new int[8], maxSpellUses = new int[8];
    /** Learnt spell ids: 8 levels of 3 slots, 0 = empty. */
    public byte[][] spellLevels = new byte[8][3];
    public byte weaponId, shieldId, helmId, armorId, accessoryId;
    /** Sprite slots: i + 4 the field and menu sprite, i the battle sprite; set when loaded, not saved. */
    public int spriteIndex, auxSpriteIndex;

    /** The class bit the item tables' "usable by" masks test: bits 0-5, promoted classes 8-13. */
    public int classMask() {
        return classId < 6 ? 1 << classId : 256 << classId - 6;
    }
    public int equipMask() { return classMask(); }
    public int getMask() { return classMask(); }

    /** Reads or writes this member in the byte form of SaveData.transfer. */
    void transfer() throws IOException {
        nameId = SaveData.io(nameId);
        classId = (short) SaveData.io(classId, 2);
        level = SaveData.io(level, 4);
        expTotal = SaveData.io(expTotal, 4);
        hp = SaveData.io(hp, 4);
        maxHp = SaveData.io(maxHp, 4);
        statusBits = SaveData.io(statusBits, 4);
        attack = SaveData.io(attack, 4);
        defense = SaveData.io(defense, 4);
        agility = SaveData.io(agility, 4);
        magic = SaveData.io(magic, 4);
        luck = SaveData.io(luck, 4);
        for (int i = 0; i < 8; i++) {
            spellUses[i] = SaveData.io(spellUses[i], 4);
            maxSpellUses[i] = SaveData.io(maxSpellUses[i], 4);
            for (int j = 0; j < 3; j++) {
                spellLevels[i][j] = (byte) SaveData.io(spellLevels[i][j], 1);
            }
        }
        weaponId = (byte) SaveData.io(weaponId, 1);
        shieldId = (byte) SaveData.io(shieldId, 1);
        helmId = (byte) SaveData.io(helmId, 1);
        armorId = (byte) SaveData.io(armorId, 1);
        accessoryId = (byte) SaveData.io(accessoryId, 1);
    }
}
